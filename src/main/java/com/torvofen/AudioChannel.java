/*
 * Moves audio through two ring buffers guarded by a FairLock. On the send side, encodeShorts
 * encodes recorded samples into ringBuffer and peekPacket drains them in batches of 33-byte
 * frames. On the receive side, onFrame splits incoming data into 33-byte frames and writes them
 * into the jitter buffer of the playback worker. The receive path needs startRecording to run
 * first, and encodeShorts and peekPacket need initQueue. shutdown stops the worker and closes
 * ringBuffer, and both write paths check the closed flag under the lock, so late writes are
 * dropped.
 */
package com.torvofen;


import com.torvofen.BabyPhone.EventType;
import com.belneto.wifibabymonitor.free.R;

final class AudioChannel extends ConnectionThread {

    AudioPlaybackThread worker;

    JitterBuffer ringBuffer;

    @Override
    public final void onFrame(byte[] incomingAudio) {
        // Audio that arrives before startRecording, or after shutdown, is dropped silently.
        if (worker != null && incomingAudio != null) {
            // write the audio payload into the ring buffer, frame by frame
            long totalSize = incomingAudio.length;
            final int frameSize = 33;
            int numberOfPackages = (int) (totalSize / frameSize);
            // Data must be a whole number of 33-byte frames; for example, 99 bytes gives three
            // frames, while 100 bytes leaves a remainder of 1 and ends the session with alert 527.
            if (totalSize % frameSize != 0) {
                AppSettings.stopControllerService(false);
                SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{
                        AppSettings.getString(R.string.ALERT_AUDIO_ERROR_527_Title),
                        AppSettings.getString(R.string.ALERT_AUDIO_ERROR_527_Message)
                }, true);
            } else {
                if (numberOfPackages > 0) {
                    for (int i = 0; i < numberOfPackages; i++) {
                        byte[] audioFrame = new byte[frameSize];
                        System.arraycopy(incomingAudio, i * frameSize, audioFrame, 0, audioFrame.length);

                        // The worker is checked again for each frame because shutdown may clear it
                        // while the loop runs.
                        if (worker != null) {
                            JitterBuffer b = worker.jitterBuffer;
                            FairLock lock = b.lock;
                            lock.lock();
                            if (!b.closed) {
                                System.arraycopy(audioFrame, 0, b.frames[b.writeIndex % b.capacity], 0, audioFrame.length);
                                b.lengths[b.writeIndex % b.capacity] = audioFrame.length;
                                // When the writer laps the reader, readIndex is pushed forward so
                                // the oldest frame is lost. For example, with capacity 4 and
                                // readIndex 0, writeIndex reaching 4 sets readIndex to 1, so at
                                // most capacity minus one frames stay unread.
                                if (++b.writeIndex - b.readIndex >= b.capacity) b.readIndex = b.writeIndex - b.capacity + 1;
                            }
                            lock.unlock();
                        }
                    }
                }
            }
        }
    }

    @Override
    final void shutdown() {
        // The worker is only told to stop through its running flag and is not joined, so it may
        // still read its own jitter buffer briefly.
        super.shutdown();
        if (worker != null) {
            worker.running = false;
            worker = null;
        }
        if (ringBuffer != null) {
            ringBuffer.close();
            ringBuffer = null;
        }
    }

    @Override
    final void enqueue(byte[] obj) {
        // Audio enters the send queue only as samples, through encodeShorts.
        throw new RuntimeException("Function messageQueueAddElement should never be called for Audio with byte[] instead of short[]");
    }

    byte[] frameBuffer;
    byte[] outputFrame;

    /**
     * frameBuffer and outputFrame must be assigned before this runs, and outputFrame must hold at
     * least 20 frames, which is 660 bytes.
     */
    @Override
    final byte[] peekPacket() {
        byte[] r = null;
        if (ringBuffer != null) {
            long packetsInQueue = ringBuffer.available();
            // Nothing is sent until at least 10 frames are queued, and then up to 20 frames go out
            // in one packet. For example, with 25 queued the result is 660 bytes and 5 frames stay
            // behind.
            if (packetsInQueue >= 10) {
                int packetsInResult = 0;
                do {
                    int frameLength;
                    JitterBuffer b = ringBuffer;
                    FairLock lock = b.lock;
                    lock.lock();
                    if (b.writeIndex > b.readIndex && !b.closed) {
                        // sequence is reused as scratch space for the slot length, so it is only
                        // meaningful while the lock is held.
                        b.sequence = b.lengths[b.readIndex % b.capacity];
                        System.arraycopy(b.frames[b.readIndex % b.capacity], 0, frameBuffer, 0, b.sequence);
                        b.readIndex++;
                        lock.unlock();
                        frameLength = b.sequence;
                    } else {
                        lock.unlock();
                        frameLength = -1;
                    }

                    if (frameLength > 0) {
                        // Any stored length other than 33 means the encoder produced a frame this
                        // channel cannot batch, so the session is stopped with alert 526 and
                        // nothing is returned.
                        if (frameLength != 33) {
                            AppSettings.stopControllerService(false);
                            SessionThread.postMessage(EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER, null, false);
                            SessionThread.postMessage(EventType.SHOW_ALERTDIALOG_TEXT, new String[]{
                                AppSettings.getString(R.string.ALERT_AUDIO_ERROR_526_Title),
                                AppSettings.getString(R.string.ALERT_AUDIO_ERROR_526_Message)
                            }, true);
                            return null;
                        }
                        System.arraycopy(frameBuffer, 0, outputFrame, packetsInResult * 33, 33);
                        packetsInResult++;
                    }
                } while (packetsInResult < 20 && ringBuffer.available() > 0);

                // we have some packets to send!
                r = new byte[packetsInResult * 33];
                // The result is copied out of outputFrame because outputFrame is reused on the
                // next call.
                System.arraycopy(outputFrame, 0, r, 0, r.length);
            }
        }
        return r;
    }

    public AudioChannel(int remotePort, boolean isSender, SessionThread controller, int localPort, String hostname, String hostnameDebug) {
        super(remotePort, isSender, controller, localPort, hostname, hostnameDebug);
    }

    @Override
    final void initQueue() {
        ringBuffer = new JitterBuffer(false);
    }

    @Override
    final void removePacket(byte[] obj) {
    }

    @Override
    final int queueSize() {
        // A result of -1 means initQueue has not run yet or shutdown has already cleared the
        // queue.
        return ringBuffer != null ? ringBuffer.available() : -1;
    }

    final void encodeShorts(short[] recordingBuffer) {
        // shutdown may clear the field meanwhile; the capture thread keeps the buffer it started with
        JitterBuffer ringBuffer = this.ringBuffer;
        if (ringBuffer != null) {
            int count = recordingBuffer.length;

            // encode directly into the next free slot of the ring buffer
            FairLock lock = ringBuffer.lock;
            lock.lock();
            // Samples recorded after close are dropped. The slot length is whatever the codec
            // returns, and peekPacket later requires it to be 33.
            if (!ringBuffer.closed) {
                byte[] encoded = ringBuffer.frames[ringBuffer.writeIndex % ringBuffer.capacity];
                ringBuffer.sequence = ringBuffer.codec.encode(recordingBuffer, 0, encoded, count);
                ringBuffer.lengths[ringBuffer.writeIndex % ringBuffer.capacity] = ringBuffer.sequence;
                if (++ringBuffer.writeIndex - ringBuffer.readIndex >= ringBuffer.capacity) ringBuffer.readIndex = ringBuffer.writeIndex - ringBuffer.capacity + 1;
            }
            lock.unlock();
        }
    }

    final void startRecording() {
        // The old worker is flagged to stop rather than joined. Each new worker gets a fresh
        // jitter buffer, so frames still queued in the old one are not replayed.
        if (worker != null) {
            worker.running = false;
            worker = null;
        }
        AudioPlaybackThread playback = new AudioPlaybackThread();
        playback.running = true;
        playback.bytesWritten = 0;
        playback.lastWrittenBytes = 0;
        playback.jitterBuffer = new JitterBuffer(true);
        playback.start();
        // worker is assigned only after start, so onFrame sees either the old worker or a running
        // new one.
        worker = playback;
    }
}
