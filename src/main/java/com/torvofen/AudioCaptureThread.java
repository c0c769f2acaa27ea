/*
 * Records 8 kHz mono 16-bit microphone audio on an urgent-audio-priority thread and hands each
 * 160-sample block to AudioDispatcher.dispatch. The dispatcher sets running and starts the thread.
 * Clearing running ends the loop, after which the recorder is released and finished is set for the
 * dispatcher's wait. A read failure leads to a missing-microphone warning, a restart through
 * StartupTasksThread, or a full failure report.
 */
package com.torvofen;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.belneto.wifibabymonitor.free.R;

import java.io.IOException;
import java.util.Arrays;

final class AudioCaptureThread extends Thread {

	AudioRecord recorder = null;
	volatile boolean running = false;		// init must set this to true!
	volatile boolean finished = false;

	/**
	 * Returns false when the package manager lacks the microphone feature or the device model
	 * matches the one excluded string. Without a package manager, only the model is checked.
	 */
	static boolean hasMicrophone() {
		PackageManager packageManager = AppSettings.packageManager;
		if (
			packageManager != null &&
			(!packageManager.hasSystemFeature("android.hardware.microphone"))
		)
		{
			// No microphone
			return false;
		}
		return !"KFSOWI".equalsIgnoreCase(Build.MODEL);
	}

	static void reportMicFailure() {
		AppSettings.enqueueControllerCommand("sendControlMessageAudioMicFailed", null);
		AppSettings.stopControllerService(false);
		SessionThread.postMessage(BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
		SessionThread.postMessage(
	    	BabyPhone.EventType.SHOW_ALERTDIALOG_TEXT,
	    	new String[] {
	    		AppSettings.getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Title),
	    		AppSettings.getString(R.string.ALERT_AUDIORECORDER_INIT_FAILED_Message)
	    	},
	    	true
		);
		AppSettings.requestRecordAudioPermission(1);
	}

	/**
	 * Loops until the whole array is filled, since read may return fewer samples than asked for. A
	 * negative count throws. Zero counts are tolerated until 3000 ms pass since the last data, but
	 * throw BabyPhoneIOException at once if the device has no microphone.
	 */
	final void readFully(short[] audioData) throws IOException {
		int count = 0;
		int totalCount = 0;
		long lastReceivalTime = System.currentTimeMillis();
		
		do {
			count = this.recorder.read(audioData, totalCount, audioData.length - totalCount);
			if (count < 0) {
				throw new IOException("Error reading from Mic");
			}
			else if (count != 0) {
				totalCount += count;
				lastReceivalTime = System.currentTimeMillis();
			}
			else 
			{
				if (!hasMicrophone()) {
					throw new BabyPhoneIOException("Device has no microphone");
				}
				if ((System.currentTimeMillis()-lastReceivalTime) > 3000) {
					throw new IOException("Error reading from Mic - not received any data for 3 seconds");
				}
			}
		} while (totalCount < audioData.length);
	}
	
	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// Creation is retried every 500 ms for up to 7 s, or for up to 1 s while an AudioForwarder
		// is registered.
		long deadline = System.currentTimeMillis() + 7000;
		if (AudioDispatcher.isForwarding())
			deadline = System.currentTimeMillis() + 1000;
		while (this.running && (System.currentTimeMillis() < deadline)) {
			int bufferSize = AudioRecord.getMinBufferSize(
					8000, 
					AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT
			);
			recorder = new AudioRecord(
					MediaRecorder.AudioSource.MIC, 
					8000, 
					AudioFormat.CHANNEL_IN_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize
			);
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				break;
			}
			else {
				recorder.release();
				recorder = null;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
		if ((recorder != null) && (recorder.getState() == AudioRecord.STATE_INITIALIZED)) {
			recorder.startRecording();
			
			// 160 samples at 8000 Hz is 20 ms of audio per block, and the same array is reused for
			// every read.
			short[] buffer = new short[160 * 1];
			int readFullyCalls = 0;
			while (this.running) {
				try {
					readFully(buffer);
					// Only the first block is checked. After sorting a copy, equal first and last
					// values mean the signal is flat, for example all zeros.
					if (readFullyCalls == 0) {
						short[] sortTest = new short[buffer.length];
						System.arraycopy(buffer, 0, sortTest, 0, buffer.length);
						Arrays.sort(sortTest);
						if (sortTest[0] == sortTest[buffer.length-1]) {
							if (!hasMicrophone()) {
								SessionThread.postMessage(BabyPhone.EventType.AUDIO_WARNING_NO_MICROPHONE, null, false);
								running = false;
							}
						}
						readFullyCalls = 1;
					}
					if (this.running) {
						AudioDispatcher.dispatch(buffer);
					}
				} catch (IOException e) {
					this.running = false;
					try {
						this.recorder.stop();
					} catch (IllegalStateException e2) {
					}
					this.recorder.release();
					this.recorder = null;
					if (e instanceof BabyPhoneIOException) {
						SessionThread.postMessage(BabyPhone.EventType.AUDIO_WARNING_NO_MICROPHONE, null, false);
					}
					else
					{
						// dispatch zeroes restartCount, so three restarts in a row without any
						// delivered block lead to the failure report.
						if (AudioDispatcher.restartCount < 3)
						{
							AudioDispatcher.restartCount++;
							new StartupTasksThread().start();
						}
						else
						{
							reportMicFailure();
						}
					}
				}
			}
			if (this.recorder != null) {
				try {
					this.recorder.stop();
				} catch (IllegalStateException e) {
				}
				this.recorder.release();
				this.recorder = null;
			}
		} else
		{
			if (this.recorder != null) {
				this.recorder.release();
				this.recorder = null;
			}
			// The failure is reported only when the deadline ran out while still running. A stop
			// request during the retries exits silently.
			if (this.running) {
				if (!hasMicrophone())
				{
					SessionThread.postMessage(BabyPhone.EventType.AUDIO_WARNING_NO_MICROPHONE, null, false);
				}
				else
				{
					reportMicFailure();
				}
			}
		}
		this.finished = true;
	}


}
