/*
 * Runs the controller's connect flow again for the same device, callback and handler, on a
 * separate thread, after peer discovery failed.
 */
package com.belneto.wifibabymonitor;

final class DiscoverPeersRunnable implements Runnable {
	final ConnectActionListener actionListener;
	DiscoverPeersRunnable(ConnectActionListener actionListener) {
		this.actionListener = actionListener;
	}
	public final void run() {
		PeerConnectTask task = actionListener.task;
		task.controller.connectTo(task.activity, task.deviceName,
				(MonitorConnectCallback) task.callback, task.handler);
	}
}
