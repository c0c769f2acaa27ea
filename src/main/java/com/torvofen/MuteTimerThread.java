package com.torvofen;

/**
 * Mute timer thread.
 */
final class MuteTimerThread extends Thread {
	volatile boolean running;
	boolean restoreOnEnd;
	long endTimeMillis;

	@Override
	public final void run() {
		while (running) {
			long remainTime = endTimeMillis - System.currentTimeMillis();
			if (remainTime > 0) {
				BabyPhone.EventType eventType = BabyPhone.EventType.AUDIO_MUTE_TEMPORARILY;
				AppSettings.removePendingMessages(eventType);
				SessionThread.postMessage(eventType, remainTime, false);
				try {
					sleep(500);
				} catch (InterruptedException e) {
				}
			} else {
				running = false;
			}
		}
		// Checked under the controller's lock, so a timer replaced or cancelled meanwhile does not unmute.
		MuteController.lock.lock();
		if (restoreOnEnd) {
			MuteController.unmute();
		}
		MuteController.lock.unlock();
	}
}
