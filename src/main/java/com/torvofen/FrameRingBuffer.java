package com.torvofen;

/**
 * Ring buffer for audio frame passing between threads.
 * Access is guarded by its lock.
 */
final class FrameRingBuffer {
	short[][] frames;
	int[] frameSizes;
	int writeIndex;
	int readIndex;
	int lastFrameLength;
	boolean closed;
	FairLock lock;
}
