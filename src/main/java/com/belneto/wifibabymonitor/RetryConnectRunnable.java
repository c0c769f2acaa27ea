/*
 * Waits one second, then repeats the connect with the same config and the same listener, so the
 * attempt counter carries over. If the controller's receiver was cleared in the meantime, it
 * reports failure instead.
 */
package com.belneto.wifibabymonitor;

final class RetryConnectRunnable implements Runnable {
	final RetryConnectListener retryListener;
	RetryConnectRunnable(RetryConnectListener retryListener) {
		this.retryListener = retryListener;
	}
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		PeerConnectTask task = retryListener.actionListener.task;
		if (task.controller.receiver != null) {
			P2pServiceDiscovery discovery = task.controller;
			discovery.p2pManager.connect(discovery.channel,
					retryListener.actionListener.config,
					retryListener);
			return;
		}
		task.handler.post(new PostRetryFailureRunnable(this));
	}
}
