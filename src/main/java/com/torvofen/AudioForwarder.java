/*
 * Forwards each captured block to the session's audio transmitter, copying it first because the
 * capture thread reuses its buffer.
 */
package com.torvofen;

final class AudioForwarder implements AudioDispatcher.AudioListener {
	
	SessionThread sender = null;

	@Override
	public final void onAudio(short[] audioSamples) {
		short[] audioDataCopy = audioSamples.clone();
		try {
			if (sender != null) {
				if (sender.audioTransmitter != null)
					sender.audioTransmitter.encodeShorts(audioDataCopy);
			}
		} catch (NullPointerException e) {
		}
	}
	
}
