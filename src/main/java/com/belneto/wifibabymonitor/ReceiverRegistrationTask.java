/*
 * Builds a new ReceiverGuard from false, the monitor and the controller's receiver, and passes it
 * straight to the callback's onResult on whichever thread runs this task.
 */
package com.belneto.wifibabymonitor;

final class ReceiverRegistrationTask implements Runnable {
    final P2pServiceDiscovery controller;
    final P2pServiceDiscovery.ConnectCallback callback;
    final WiFiBabyMonitor monitor;

    ReceiverRegistrationTask(P2pServiceDiscovery controller, MonitorConnectCallback callback, WiFiBabyMonitor monitor) {
        this.controller = controller;
        this.callback = callback;
        this.monitor = monitor;
    }

    public final void run() {
        final P2pServiceDiscovery.ReceiverGuard guard = new P2pServiceDiscovery.ReceiverGuard(false, monitor, controller.receiver);

        callback.onResult(guard);
    }
}
