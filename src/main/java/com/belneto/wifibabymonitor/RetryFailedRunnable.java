/*
 * Reports failure to the task's callback on the handler thread once the connect retry limit is
 * exceeded.
 */
package com.belneto.wifibabymonitor;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class RetryFailedRunnable implements Runnable {
	final RetryConnectListener retryListener;
	RetryFailedRunnable(RetryConnectListener retryListener) {
		this.retryListener = retryListener;
	}
	public final void run() {
		PeerConnectTask task = retryListener.actionListener.task;
		task.callback.onResult(new ReceiverGuard(false,
				task.activity, task.controller.receiver));
	}
}
