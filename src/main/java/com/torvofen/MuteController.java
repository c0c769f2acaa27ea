/*
 * Keeps the mute state behind one lock. muteTemporarily cancels any running timer, silences the
 * ringer and music volume, and starts a MuteTimerThread ending at now plus the given duration; it
 * saves the ringer mode only when not already muted. unmute cancels the timer and restores the
 * saved ringer mode if the device is still silent or blocked. It then reapplies the saved volume
 * and posts -1 as the remaining mute time.
 */
package com.torvofen;

import android.media.AudioManager;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio mute controller.
 */
final class MuteController {

	/**
	 * Reentrant, since the timer thread calls unmute while already holding it.
	 */
	static ReentrantLock lock = new ReentrantLock(true);
	private static boolean muted = false;
	/**
	 * -999 means no ringer mode has been saved, so unmute then leaves the ringer alone.
	 */
	private static int savedRingerMode = -999;
	private static MuteTimerThread muteTimer;

	static boolean isMuted() {
		lock.lock();
		boolean result = muted;
		lock.unlock();
		return result;
	}

	static void muteTemporarily(long muteTemporarilyDuration) {
		lock.lock();
		if (muteTimer != null) {
			muteTimer.restoreOnEnd = false;
			muteTimer.running = false;
			muteTimer = null;
		}
		if (!VolumeController.isAudioManagerMissing()) {
			if (!muted) {
				savedRingerMode = VolumeController.getRingerMode();
			}
			VolumeController.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			VolumeController.setVolume(0, false, false);
		}
		muted = true;
		muteTimer = new MuteTimerThread();
		muteTimer.running = true;
		muteTimer.restoreOnEnd = true;
		muteTimer.endTimeMillis = System.currentTimeMillis() + muteTemporarilyDuration;
		muteTimer.start();
		lock.unlock();
	}

	static void unmute() {
		lock.lock();
		if (muteTimer != null) {
			muteTimer.restoreOnEnd = false;
			muteTimer.running = false;
			muteTimer = null;
		}
		if (muted && !VolumeController.isAudioManagerMissing()
				&& (VolumeController.getRingerMode() == AudioManager.RINGER_MODE_SILENT || VolumeController.isDndBlocked())) {
			if (savedRingerMode != -999)
				VolumeController.setRingerMode(savedRingerMode);
		}
		muted = false;
		VolumeController.reapplyVolume();
		AppSettings.sendSenderRestartMessages(false);
		BabyPhone.EventType eventType = BabyPhone.EventType.AUDIO_MUTE_TEMPORARILY;
		AppSettings.removePendingMessages(eventType);
		SessionThread.postMessage(eventType, -1L, false);
		lock.unlock();
	}
}
