/*
 * Reports failure to the task's callback on the handler thread when a retry finds the controller's
 * receiver cleared, which ends the retry chain.
 */
package com.belneto.wifibabymonitor;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class PostRetryFailureRunnable implements Runnable {
	final RetryConnectRunnable retryRunnable;
	PostRetryFailureRunnable(RetryConnectRunnable retryRunnable) {
		this.retryRunnable = retryRunnable;
	}
	public final void run() {
		PeerConnectTask task = retryRunnable.retryListener.actionListener.task;
		task.callback.onResult(new ReceiverGuard(false,
				task.activity, task.controller.receiver));
	}
}
