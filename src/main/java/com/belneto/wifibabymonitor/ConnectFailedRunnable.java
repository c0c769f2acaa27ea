/*
 * Reports a failed connection to the task's callback on the handler thread, used when peer
 * discovery failed while a fallback handler was set.
 */
package com.belneto.wifibabymonitor;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class ConnectFailedRunnable implements Runnable {
	final ConnectActionListener actionListener;
	ConnectFailedRunnable(ConnectActionListener actionListener) {
		this.actionListener = actionListener;
	}
	public final void run() {
		PeerConnectTask task = actionListener.task;
		task.callback.onResult(new ReceiverGuard(false,
				task.activity, task.controller.receiver));
	}
}
