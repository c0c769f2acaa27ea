/*
 * Waits one second and then dispatches the queued messages; an interrupt during the wait ends the
 * task without dispatching.
 */
package com.torvofen;

/**
 * Started with every build of the main screen: once the screen stands, messages queued while it
 * was built are handed to it.
 */
final class DelayedStartTask implements Runnable {
	@Override
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return;
		}
		AppSettings.dispatchPendingMessages();
	}
}
