/*
 * Wraps one Tritonus GSM encoder and decoder with fixed buffers that are reused on every call, so
 * one instance serves one stream at a time. close() disables both directions.
 */
package com.torvofen;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;
import org.tritonus.lowlevel.gsm.InvalidGSMFrameException;

/**
 * GSM 06.10 full-rate codec: 160 PCM samples (20 ms at 8000 Hz) to one 33-byte frame and back.
 */
final class AudioCodec {

	private Encoder encoder = new Encoder();
	private GSMDecoder decoder = new GSMDecoder();
	private final short[] samples = new short[160];
	private final byte[] pcm = new byte[320];

	// codes count (160) samples from pcm[offset] into out, returns the frame length (33)
	public final int encode(short[] in, int offset, byte[] out, int count) {
		// Any other count, or any call after close, returns -1 and writes nothing; out must have
		// room for 33 bytes.
		if (count != 160 || encoder == null) {
			return -1;
		}
		System.arraycopy(in, offset, samples, 0, 160);
		encoder.encode(samples, out);
		return 33;
	}

	// decodes one frame of len (33) bytes into out, returns the sample count (160)
	public final int decode(byte[] frame, int len, short[] out) {
		if (len != 33 || decoder == null) {
			return -1;
		}
		try {
			// A malformed frame returns -1 and leaves out untouched.
			decoder.decode(frame, 0, pcm, 0, true);
		} catch (InvalidGSMFrameException e) {
			return -1;
		}
		for (int i = 0; i < 160; i++) {
			// Each sample is two bytes, high byte first, and masking the low byte stops sign
			// extension. Example: bytes 0xFF, 0x38 give (-1<<8)|0x38 = -200.
			out[i] = (short) ((pcm[2 * i] << 8) | (pcm[2 * i + 1] & 0xFF));
		}
		return 160;
	}

	public final void close() {
		encoder = null;
		decoder = null;
	}
}
