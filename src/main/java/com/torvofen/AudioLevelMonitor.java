/*
 * Couples an audio producer and an analysis thread through a 25-slot ring buffer: onAudio copies
 * each incoming frame into the buffer under its lock, and run drains frames one at a time, applies
 * the mic boost and measures each frame's positive peak. While no boost multiplier is stored
 * (value -1), frames drive a timed calibration or a periodic request to calibrate instead of
 * analysis. Once calibrated, frames may go to the owner's audio transmitter, the rounded peak
 * level is sent as throttled "a_" messages, and runs of loud or quiet frames start or stop the
 * owner's audio session. Clearing running ends the loop, after which the thread unregisters
 * itself, drops its owner and closes the buffer.
 */
package com.torvofen;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.belneto.wifibabymonitor.free.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Audio level analysis thread and audio listener.
 */
final class AudioLevelMonitor extends Thread implements AudioDispatcher.AudioListener {

	/**
	 * This is set to false when the app needs to stop
	 */
	boolean running;

	/**
	 * Session that receives audio and level messages; cleared when run exits.
	 */
	SessionThread owner;

	/**
	 * Ring buffer for audio frame passing.
	 */
	FrameRingBuffer buffer;

	/**
	 * Capacity of the ring buffer in frames; it also sets the quiet-frame stop limit below (25 * 8
	 * = 200 frames).
	 */
	private static final int AUDIO_BUFFER_SIZE = 25;
	/**
	 * Length of the work array that run copies each frame into, so buffered frames are expected to
	 * hold at most 160 samples.
	 */
	private static final int AUDIO_FRAME_SIZE = 160;

	/**
	 * Levels below this are reported as 0, and a rise is only reported when the level is above it.
	 */
	double threshold;
	/**
	 * Frames between level messages; a negative value turns level messages off and instead calls
	 * sendCommandMessage(12, true) at most once every 8 seconds, timed by lastAlertTime.
	 */
	int notifyIntervalFrames;
	int frameCounter;
	/**
	 * Makes the next frame send its level and, if that frame is quiet, stop a transmission in mode
	 * 1; cleared after that one frame.
	 */
	boolean forceNotify;

	/**
	 * Fraction of full scale above which a frame counts as loud for loudCount and quietCount.
	 */
	double peakThreshold;
	int loudCount = 0;
	int quietCount = 0;
	long lastAlertTime;

	/**
	 * Time of the last mic calibration request
	 */
	long lastCalibrationRequest;

	/**
	 * During calibration, calibrationDone false means quiet peaks are being collected and true
	 * means loud peaks are being collected.
	 */
	boolean calibrating;
	long calibrationStart;
	boolean calibrationDone;
	ArrayList<Integer> calibrationLoudLevels;
	ArrayList<Integer> calibrationQuietLevels;

	@Override
	public final void onAudio(short[] audioData) {
		// Check if we should no longer record, else create a clone of the
		// array to save it for later
		if (!running)
			return;

		final short[] clone = audioData.clone();
		FrameRingBuffer b = this.buffer;
		if (b != null) {
			int length = clone.length;
			FairLock lock = b.lock;
			lock.lock();
			// A closed buffer has null frame arrays, so nothing is written once run has closed it.
			if (!b.closed) {
				// add sound to end of buffer
				System.arraycopy(clone, 0, b.frames[b.writeIndex % AUDIO_BUFFER_SIZE], 0, length);
				b.frameSizes[b.writeIndex % AUDIO_BUFFER_SIZE] = length;
				b.writeIndex++;
				// Once the writer is 25 frames ahead, readIndex is moved up to keep the newest 24
				// unread frames; e.g. writeIndex 30 with readIndex 5 moves readIndex to 6.
				if (b.writeIndex - b.readIndex >= AUDIO_BUFFER_SIZE) {
					// Overflow
					b.readIndex = b.writeIndex - AUDIO_BUFFER_SIZE + 1;
				}
			}
			lock.unlock();
		}
	}

	/**
	 * Task for analyzing the audio buffer. If audio levels crosses a noise
	 * threshold starts transmission of audio.
	 */
	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		short[] sound = new short[AUDIO_FRAME_SIZE];
		// Starts above the 0..1 range of real levels, so the first frame that reaches the
		// reporting branch always sends, through the audioLevel < lastAudioLevel test.
		double lastAudioLevel = 2.0;
		while (running) {
			FrameRingBuffer b = this.buffer;
			FairLock lock = b.lock;
			int soundLen;
			// take the next frame if there is anything available
			lock.lock();
			if (b.writeIndex > b.readIndex && !b.closed) {
				soundLen = b.frameSizes[b.readIndex
						% AUDIO_BUFFER_SIZE];
				b.lastFrameLength = soundLen;
				System.arraycopy(
						b.frames[b.readIndex
								% AUDIO_BUFFER_SIZE],
						0, sound, 0, b.lastFrameLength);
				b.readIndex++;
			} else {
				// -1 skips the boost loop and the analysis, so the thread sleeps 50 ms instead.
				soundLen = -1;
			}
			lock.unlock();

			//sound mic boost
			double boost = AppSettings.audioMicBoostMultiplier;
			// The uncalibrated value -1 is treated as no boost, so calibration collects raw peaks.
			if (boost == -1)
				boost = 1.f;
			short peakLevel = 0;
			for (int i = 0; i < soundLen; i++) {
				// Boosted samples are clamped to the 16-bit range before narrowing; e.g. 20000 * 2
				// = 40000 is stored as 32767. Only positive samples can raise peakLevel.
				double adjusted = ((double) sound[i]) * boost;
				if (adjusted > Short.MAX_VALUE)
					adjusted = Short.MAX_VALUE;
				if (adjusted < Short.MIN_VALUE)
					adjusted = Short.MIN_VALUE;
				sound[i] = (short) adjusted;

				if (sound[i] > peakLevel)
					peakLevel = sound[i];
			}

			if (soundLen > 0) {
				// -1 == mic boost not calibrated yet
				if (AppSettings.audioMicBoostMultiplier == -1) {

					//mic calibration
					if (!AppSettings.isSensorAvailable && calibrating) {
						if (!calibrationDone) {
							// After 5 seconds one tone is played at full volume and the previous
							// volume is restored. The phase then switches to collecting loud peaks
							// until 8 seconds have passed.
							if (System.currentTimeMillis() - calibrationStart > 5000) {
								double origVolume = VolumeController.getCurrentVolume() * 1.
										/ VolumeController.getMaxVolume();
								VolumeController.setVolume(1.f, false, false);
								try {
									ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
											ToneGenerator.MAX_VOLUME);
									toneGenerator.startTone(24);
									try {
										Thread.sleep(150);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									toneGenerator.release();
								} catch (RuntimeException e) {
									AppSettings.audioMicBoostMultiplier = -1.0;
									AppSettings.savePreferences();
									AppSettings.isMuted = false;
									AppSettings.stopControllerService(false);
									SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
									SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT,
											new String[]{AppSettings.getString(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Title),
													AppSettings.getString(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Message)},
											true);
								}
								VolumeController.setVolume(origVolume, false, false);
								calibrationDone = true;
								continue;
							} else {
								calibrationQuietLevels.add((int) peakLevel);
								continue;
							}
						} else {
							calibrationLoudLevels.add((int) peakLevel);
							if (System.currentTimeMillis() - calibrationStart > 8000) {
								double origVolume = VolumeController.getCurrentVolume() * 1.
										/ VolumeController.getMaxVolume();
								VolumeController.setVolume(1.f, false, false);
								try {
									ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
											ToneGenerator.MAX_VOLUME);
									toneGenerator.startTone(25);
									try {
										Thread.sleep(150);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									toneGenerator.release();
								} catch (RuntimeException e) {
									AppSettings.audioMicBoostMultiplier = -1.0;
									AppSettings.savePreferences();
									AppSettings.isMuted = false;
									AppSettings.stopControllerService(false);
									SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
									SessionThread.postMessage(BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT,
											new String[]{AppSettings.getString(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Title),
													AppSettings.getString(R.string.ALERT_TONEGENERATOR_INIT_FAILED_Message)},
											true);
								}
								VolumeController.setVolume(origVolume, false, false);

								// Compares the 80th-percentile loud peak with the 90th-percentile
								// quiet peak; e.g. 50 loud entries give index 40 and 30 quiet
								// entries give index 27.
								Collections.sort(calibrationLoudLevels);
								Collections.sort(calibrationQuietLevels);
								int loudVal = calibrationLoudLevels.get(calibrationLoudLevels.size() * 8 / 10);
								int quietVal = calibrationQuietLevels.get(calibrationQuietLevels.size() * 9 / 10);
								// Result 0 needs the loud value above twice the quiet value and 1
								// means it is not. Result 2 overrides both when the two values are
								// both 0 or both 1.
								boolean succ = loudVal / (double) quietVal > 2;
								int result;
								if (succ) {
									result = 0;
								} else {
									result = 1;
								}
								if ((loudVal == 0 && quietVal == 0) || (loudVal == 1 && quietVal == 1)) {
									result = 2;
								}

								if (result == 0) {
									// Scales the loud peak to half of full scale: a loud peak of
									// 4096 gives 16384 / 4096 = 4.
									double miltiplier = Math.abs(-16384 / (double) loudVal);
									if (miltiplier > 0) {
										AppSettings.audioMicBoostMultiplier = miltiplier;
										AppSettings.savePreferences();
									}
								}
								// With calibrating cleared, later uncalibrated frames go to the
								// request branch, and the UI receives 0, 1 or 2.
								calibrating = false;
								SessionThread.postMessage(BabyPhone.EventType.AUDIO_MIC_CALIBRATION_DONE, result, false);
								continue;
							}
							continue;
						}
					}
					// Clears the flag so that one request starts one calibration run. It also
					// resets both peak lists and starts the clock the 5- and 8-second phases
					// measure from.
					if (AppSettings.isSensorAvailable) {
						AppSettings.isSensorAvailable = false;
						calibrating = true;
						calibrationDone = false;
						calibrationStart = System.currentTimeMillis();
						calibrationLoudLevels = new ArrayList<Integer>();
						calibrationQuietLevels = new ArrayList<Integer>();
						continue;
					} else {
						// A request is posted at most once per 60 seconds, only when not muted and
						// in the main session, and only if controlTransmitter is 2 or more or the
						// app is stopped. The pending request is removed first, so the new one
						// replaces it.
						if (System.currentTimeMillis() - lastCalibrationRequest > 60000 && !AppSettings.isMuted) {
							Integer cmd = (Integer) AppSettings.settingsMap.get("controlTransmitter");
							if (AppSettings.isInMainSession && ((cmd != null && cmd >= 2) || AppSettings.isStopped)) {
								AppSettings.removePendingMessages(BabyPhone.EventType.AUDIO_REQUEST_MIC_CALIBRATION);
								SessionThread.postMessage(BabyPhone.EventType.AUDIO_REQUEST_MIC_CALIBRATION, null, false);
								lastCalibrationRequest = System.currentTimeMillis();
							}
						}
					}
					continue;
				}

				SessionThread postSender = owner;
				// Encoded audio is sent unless transmissionMode is 3.
				if (postSender != null && postSender.audioTransmitter != null
						&& postSender.transmissionMode != 3) {
					postSender.audioTransmitter.encodeShorts(sound);
				}

				// Shift double values to between -1 and 1
				double audioLevel = peakLevel / -(double) Short.MIN_VALUE;
				audioLevel = Math.round(Math.abs(audioLevel) * 100.) / 100.;

				// Check if level is too low
				if (audioLevel < threshold) {
					audioLevel = 0.0;
				}
				AppSettings.setAudioLevel(audioLevel);

				if (notifyIntervalFrames < 0) {
					// Special case = no level messages
					audioLevel = lastAudioLevel;
					if (System.currentTimeMillis() - lastAlertTime > 8 * 1000) {
						postSender.sendCommandMessage(12, true);
						lastAlertTime = System.currentTimeMillis();
					}
				} else if (frameCounter < notifyIntervalFrames && !forceNotify) {
					// Between messages the last sent level is carried forward, so lastAudioLevel
					// tracks what was last reported.
					frameCounter++;
					audioLevel = lastAudioLevel;
				} else {
					// Sends when the level is above threshold and moved more than 0.05, or fell at
					// all, or is forced; with threshold 0.1, going from 0.30 to 0.33 is held and
					// from 0.30 to 0.36 is sent. Any queued "a_" message is removed first, and
					// resetting frameCounter to 1 limits sends to once every notifyIntervalFrames
					// frames.
					if ((audioLevel > threshold && Math
							.abs(audioLevel - lastAudioLevel) > 0.05)
							|| (audioLevel < lastAudioLevel)
							|| forceNotify) {
						postSender.removeQueued("a_", true);
						// Send the audio level info
						postSender.sendRaw("a_" + audioLevel);
						frameCounter = 1;
					} else {
						audioLevel = lastAudioLevel;
					}
				}

				// Uses the unrounded level before the threshold cut, so loud and quiet counting
				// does not depend on the reporting threshold.
				if (Math.abs(peakLevel / -(double) Short.MIN_VALUE) > peakThreshold) {
					loudCount++;
					quietCount = 0;
				} else {
					loudCount = 0;
					quietCount++;
				}

				if (forceNotify) {
					if (quietCount > 0) {
						// Ending audio manually if audio was in threshold mode
						if (postSender.audioStarted &&
								postSender.transmissionMode == 1) {
							postSender.stopAudio(true);
						}
					}
					forceNotify = false;
				}

				// More than 5 loud frames in a row start a session, and more than 200 quiet frames
				// in a row stop one in mode 1.
				if (loudCount > 5) {
					// Start audio transmission
					if (!postSender.audioStarted)
						postSender.startAudioSession();
				}
				if (quietCount > AUDIO_BUFFER_SIZE * 8) {
					// Stop audio transmission
					if (postSender.audioStarted &&
							postSender.transmissionMode == 1) {
						postSender.stopAudio(true);
					}
				}
				lastAudioLevel = audioLevel;
			} else {
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Remove the audio listener
		AudioDispatcher.removeListener(this);

		owner = null;
		FrameRingBuffer closeBuffer = this.buffer;
		if (closeBuffer != null) {
			FairLock lock = closeBuffer.lock;
			lock.lock();
			// Closing under the lock makes a concurrent onAudio see closed and skip its write
			// before the arrays are dropped.
			closeBuffer.closed = true;
			for (int i = 0; i < AUDIO_BUFFER_SIZE; i++)
				closeBuffer.frames[i] = null;
			closeBuffer.frames = null;
			closeBuffer.frameSizes = null;
			lock.unlock();
			this.buffer = null;
		}
	}
}
