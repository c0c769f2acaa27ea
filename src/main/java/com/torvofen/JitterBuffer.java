package com.torvofen;

/**
 * JitterBuffer either waits for the buffer to fill up or if it is
 * already filled up then it fetches the next frame.
 */
final class JitterBuffer {

	int sequence;
	byte frames[][];
	int readIndex = 0, writeIndex = 0, capacity = 25, lengths[];
	boolean closed = false, buffering;
	AudioCodec codec;
	FairLock lock;

	public JitterBuffer(final boolean buffering) {
		this.buffering = buffering;
		// a buffering jitter buffer holds twice as many frames
		if (buffering) {
			capacity = 50;
		}

		// setup buffer
		frames = new byte[capacity][160];
		lengths = new int[capacity];
		codec = new AudioCodec();
		lock = new FairLock();
	}

	// releases the buffers and closes the codec
	public final void close() {
		lock.lock();
		if (!closed) {
			if (frames != null) {
				for (int ctr = 0; ctr < capacity; ctr++) {
					frames[ctr] = null;
				}
			}
			frames = null;
			lengths = null;

			codec.close();
		}
		closed = true;
		lock.unlock();
	}

	public final int available() {
		lock.lock();

		int ret = writeIndex - readIndex;

		lock.unlock();

		if (this.buffering) {
			if (ret >= 25) {
				this.buffering = false;
			} else {
				return 0;
			}
		}

		return ret;
	}

	// takes the next frame and decodes it into out; returns the sample count, or 0 when none is ready
	public final int pullFrame(short[] out) {
		if (available() <= 0) {
			return 0;
		}
		lock.lock();
		if (closed || writeIndex <= readIndex) {
			lock.unlock();
			return 0;
		}
		int slot = readIndex % capacity;
		int n = codec.decode(frames[slot], lengths[slot], out);
		readIndex++;
		lock.unlock();
		return n;
	}
}
