/*
 * Delivers a failed ReceiverGuard to the task's callback on the handler thread when the group info
 * was missing or incomplete.
 */
package com.belneto.wifibabymonitor;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class NotifyFailureRunnable implements Runnable {
	final GroupInfoListener listener;
	NotifyFailureRunnable(GroupInfoListener listener) {
		this.listener = listener;
	}
	public final void run() {
		PeerConnectTask task = listener.receiver.task;
		task.callback.onResult(new ReceiverGuard(false, listener.context, task.controller.receiver));
	}
}
