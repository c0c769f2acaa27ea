/*
 * Hands the prepared success guard, tagged with the group owner address, to the task's callback on
 * the handler thread.
 */
package com.belneto.wifibabymonitor;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.ReceiverGuard;

final class NotifySuccessRunnable implements Runnable {
	final GroupInfoListener listener;
	final ReceiverGuard guard;
	NotifySuccessRunnable(GroupInfoListener listener, ReceiverGuard guard) {
		this.listener = listener;
		this.guard = guard;
	}
	public final void run() {
		listener.receiver.task.callback.onResult(guard);
	}
}
