/*
 * Plays 8 kHz mono 16-bit PCM from the jitter buffer through a streaming AudioTrack, keeping
 * roughly 120 to 240 ms of sound queued. When no frame is ready, it writes silence so playback
 * never runs dry. The owner sets running and jitterBuffer before start and clears running to stop.
 * After the loop ends, the track is stopped and released and the jitter buffer is closed. If the
 * track cannot be initialised, the controller service is stopped and the user is told.
 */
package com.torvofen;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.belneto.wifibabymonitor.free.R;

final class AudioPlaybackThread extends Thread {

	volatile boolean running;
	JitterBuffer jitterBuffer;
	AudioTrack audioTrack;
	int lastWrittenBytes;
	int bytesWritten;

	@Override
	public final void run() {
		// Urgent-audio priority lets the refill loop be scheduled ahead of ordinary threads, so
		// the short queue does not drain.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int sampleRate = 8000;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

		// A track that failed to initialise cannot play, so the session is ended and the UI
		// returns to the sender/receiver choice with an alert.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {

			AppSettings.stopControllerService(false);

			SessionThread.postMessage(
					BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER,
					null, false);
			SessionThread.postMessage(
					BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT,
					new String[] {
							AppSettings
									.getString(R.string.ALERT_AUDIOPLAYBACK_INIT_FAILED_Title),
							AppSettings
									.getString(R.string.ALERT_AUDIOPLAYBACK_INIT_FAILED_Message) },
					true);

		} else {

			audioTrack.play(); // state 3

			short[] silence = new short[160];
			short[] buffer = new short[160];

			while (running) {
				// Both sides count samples: write returns shorts written and the head position
				// counts frames, one short each in mono. The difference is what is queued but not
				// yet heard.
				int unplayedBytes = bytesWritten
						- audioTrack.getPlaybackHeadPosition();

				// 1920 samples at 8000 Hz is 240 ms; a new frame is fetched only below that,
				// otherwise the loop sleeps 10 ms.
				if (unplayedBytes < 1920) {

					int n = jitterBuffer.pullFrame(buffer);
					if (n > 0) {
						// write data to buffer
						int w = this.audioTrack.write(buffer, 0, n);

						if (w > 0) {
							bytesWritten += w;
						}
						// Each real frame written refreshes this timestamp and lastWrittenBytes,
						// so they mark the last moment actual audio was played.
						AppSettings.lastStartupTime = System
								.currentTimeMillis();
						lastWrittenBytes = this.bytesWritten;

					} else {
						// Below 960 samples (120 ms) with no frame ready, 160 samples of silence
						// (20 ms) are added to keep the track from underrunning. Between 120 and
						// 240 ms the loop just waits.
						if (unplayedBytes < 960) {

							int w = this.audioTrack.write(silence, 0,
									silence.length); // silence
							if (w > 0) {
								bytesWritten += w;
							}

						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// clean up
		try {
			// stop throws IllegalStateException on a track that never initialised; release and
			// close still run in both cases.
			audioTrack.stop();
		} catch (IllegalStateException e) {
		}

		audioTrack.release();

		jitterBuffer.close();
	}

	public AudioPlaybackThread() {
	}
}
