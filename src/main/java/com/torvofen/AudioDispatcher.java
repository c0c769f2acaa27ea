/*
 * Keeps the set of audio listeners and runs one AudioCaptureThread while the set is non-empty.
 * Adding a listener starts capture if needed. Removing the last one stops capture and blocks until
 * the thread reports finished. The fair reentrant lock serializes these changes, while dispatch
 * and isForwarding read the set without it and give up on a ConcurrentModificationException.
 */
package com.torvofen;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

final class AudioDispatcher {
	
	private static HashSet listeners = new HashSet();
	private static AudioCaptureThread captureThread = null;
	private static ReentrantLock listenerLock = new ReentrantLock(true);
    /**
     * Counts consecutive capture restarts; each dispatched block resets it to zero.
     */
    public static int restartCount = 0;
	
	interface AudioListener {
		void onAudio(short[] audioSamples);
	}

	public static void addListener(AudioListener l) {
		listenerLock.lock();
		listeners.add(l);		
		startCaptureThread();
		listenerLock.unlock();
	}
	
	public static boolean isForwarding() {
		try
		{
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				AudioListener l = (AudioListener) it.next();
				if (l instanceof AudioForwarder)
					return true;
			}
		}
		catch (ConcurrentModificationException e)
		{
			return false;
		}
		return false;
	}
	
	public static void removeListener(AudioListener l) {
		listenerLock.lock();
		listeners.remove(l);		
		stopCaptureThread(false);
		listenerLock.unlock();
	}

	static void restart() {
		listenerLock.lock();
		stopCaptureThread(true);		
		startCaptureThread();
		listenerLock.unlock();
	}
	
	public static void dispatch(short[] audioSamples) {
		restartCount = 0;
		try
		{
			// If the set changes concurrently, delivery of this block ends early and the remaining
			// listeners miss it.
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				AudioListener l = (AudioListener) it.next();
				l.onAudio(audioSamples);
			}
		}
		catch (ConcurrentModificationException e)
		{
		}
	}
	
	private static void startCaptureThread() {
		listenerLock.lock();
		if (
			listeners.size() > 0 &&
			captureThread == null
		) {
			captureThread = new AudioCaptureThread();
			captureThread.running = true;
			captureThread.finished = false;
			captureThread.recorder = null;
			captureThread.start();
		}
		listenerLock.unlock();
	}
	
	private static void stopCaptureThread(boolean force) {
		listenerLock.lock();
		if (
			listeners.size() == 0 ||
			force
		) {
			if (captureThread != null) {
				captureThread.running = false;
				// Polls every 50 ms while holding the lock, so callers block until the capture
				// thread has released its recorder.
				while (!captureThread.finished) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				captureThread = null;
			}
		}
		listenerLock.unlock();
	}


}
