/*
 * Wraps the system AudioManager and NotificationManager kept in static fields that init sets, and
 * most methods do nothing until init has supplied them. setVolume maps a 0..1 fraction onto the
 * music stream's steps. setRingerMode either changes the ringer directly or, when notification
 * policy access is missing on Android N and later, mutes the alarm, notification, ring and system
 * streams and asks the UI to request that permission. The saved volume and the last requested
 * ringer mode let reapplyVolume and restoreRinger return to them.
 */
package com.torvofen;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runtime audio volume controller.
 */
public final class VolumeController {

	private static AudioManager audioManager;
	private static NotificationManager notificationManager;
	/**
	 * Step count of the music stream, read in init; it converts between steps and the 0..1
	 * fractions setVolume takes.
	 */
	static int maxVolume;
	private static int savedVolume;
	/**
	 * Last mode passed to setRingerMode, reapplied by restoreRinger.
	 */
	private static int ringerModeSetting;
	/**
	 * True while ringer changes fall back to stream muting; MuteController then still restores the
	 * ringer on unmute.
	 */
	private static boolean dndBlocked = false;

	private static ToneGenerator toneGenerator;
	private static ReentrantLock toneLock = new ReentrantLock(true);

	static int getRingerMode() {
		return audioManager.getRingerMode();
	}

	public static int getCurrentVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int getMaxVolume() {
		return maxVolume;
	}

	static int getSavedVolume() {
		return savedVolume;
	}

	static boolean isAudioManagerMissing() {
		return audioManager == null;
	}

	static boolean isDndBlocked() {
		return dndBlocked;
	}

	static void init(AudioManager audioManager, final NotificationManager notificationManager) {
		if (audioManager != null) {
			VolumeController.audioManager = audioManager;
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		if (notificationManager != null) {
			VolumeController.notificationManager = notificationManager;
		}
	}

	static void setRingerMode(int mode) {
		if (audioManager != null && notificationManager != null) {
			ringerModeSetting = mode;
			// Without policy access the ringer mode is not set directly: silent mutes four streams
			// and any other mode unmutes them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					&& !notificationManager.isNotificationPolicyAccessGranted()) {
				dndBlocked = true;
				if (mode == AudioManager.RINGER_MODE_SILENT) {
					if (audioManager != null) {
						try {
							audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
									AudioManager.ADJUST_MUTE, 0);
							audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
									AudioManager.ADJUST_MUTE, 0);
							audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
									AudioManager.ADJUST_MUTE, 0);
							audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
									AudioManager.ADJUST_MUTE, 0);
						} catch (Exception e) {
						}
					}
				} else {
					unmuteStreams();
				}
				SessionThread.postMessage(BabyPhone.EventType.NOTIFICATION_POLICY_ACCESS_SHOW_PERMISSION_REQUEST, null, false);
			} else {
				audioManager.setRingerMode(mode);
				dndBlocked = false;
			}
		}
	}

	static void restoreRinger() {
		unmuteStreams();
		setRingerMode(ringerModeSetting);
	}

	static void unmuteStreams() {
		if (audioManager != null) {
			try {
				audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM,
						AudioManager.ADJUST_UNMUTE, 0);
				audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
						AudioManager.ADJUST_UNMUTE, 0);
				audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
						AudioManager.ADJUST_UNMUTE, 0);
				audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
						AudioManager.ADJUST_UNMUTE, 0);
			} catch (Exception e) {
			}
		}
	}

	static void setVolume(double value, boolean showChange, boolean save) {
		if (audioManager != null) {
			// Values above 1 become 1, 0.15 rounds up to 0.2, and 0.05 drops to 0, so the lowest
			// nonzero level is 0.2. With maxVolume 15, 0.5 gives round(7.5) = 8 steps.
			if (value > 1.0)
				value = 1.0;
			if (value < .2) {
				if (value > .1) {
					value = .2;
				} else {
					value = 0.;
				}
			}
			int maxValue = (int) Math.round((value) * maxVolume);

			int oldVolume = getCurrentVolume();
			// Nothing happens when the step count is unchanged, including no saving and no restart
			// messages.
			if (maxValue != oldVolume) {
				// When isQnxRimDevice matches, a tone plays around the change and is released
				// after 50 ms, with toneLock held across it because the generator is a shared
				// static.
				if (AppSettings.isQnxRimDevice()) {
					toneLock.lock();
					try {
						toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 1);
						toneGenerator.startTone(41);
					} catch (RuntimeException e) {
					}
				}

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxValue, showChange ? AudioManager.FLAG_SHOW_UI : 0);

				if (AppSettings.isQnxRimDevice()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					if (toneGenerator != null) {
						try {
							toneGenerator.release();
						} catch (RuntimeException ex) {
						}
						toneGenerator = null;
					}
					toneLock.unlock();
				}

				// Recorded only when not in sender mode and in the main session, and preferences
				// are written only if the saved value changed.
				if (save && !AppSettings.isSender && AppSettings.isInMainSession) {
					int oldSavedVolume = savedVolume;
					savedVolume = getCurrentVolume();
					if (oldSavedVolume != savedVolume)
						AppSettings.savePreferences();
				}
				// Crossing between zero and nonzero volume in either direction sends the sender
				// restart messages.
				if ((oldVolume == 0 && maxValue != 0) || (oldVolume != 0 && maxValue == 0)) {
					AppSettings.sendSenderRestartMessages(true);
				}
			}
		}
	}

	static void reapplyVolume() {
		// Restores the saved steps through a fraction; e.g. 6 of 15 gives 0.4, which rounds back
		// to 6. Skipped while muted, in sender mode or outside the main session.
		if (audioManager != null && !MuteController.isMuted() && !AppSettings.isSender && AppSettings.isInMainSession)
			setVolume(savedVolume * 1.0 / maxVolume, false, false);
	}

	static void setSavedVolume(int volume) {
		savedVolume = volume;
	}

	/**
	 * Raises the volume by one step and ends a temporary mute.
	 */
	final static class VolumeRaiser {
		static void raise() {
			// From 0 it jumps to 0.2, the lowest nonzero level; otherwise it adds 0.1, e.g. 6 of
			// 15 becomes 0.5 and rounds to 8. The change is shown and saved before any mute ends.
			if (getCurrentVolume() == 0)
				setVolume(0.2, true, true);
			else
				setVolume(getCurrentVolume() * 1.0 / maxVolume + .1, true, true);

			MuteController.unmute();
		}
	}
}
