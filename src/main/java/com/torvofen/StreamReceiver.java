/*
 * Reads typed, length-prefixed records from an input stream on its own thread and passes them to a
 * ReceiverCallback. Each record begins with a type byte. Types 0 and 10 carry frames and types 100
 * and 101 carry payloads, and 10 and 101 are decrypted with a PipeCipher created on first use. Any
 * other type byte is reported with no body. A read failure ends the loop, and onEnd then runs
 * once.
 */
package com.torvofen;

import app.crypto.PipeCipher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

final class StreamReceiver extends Thread {

    InputStream input;
    int fixedLength;
    ReceiverCallback listener;
    boolean running = true;
    byte[] data;
    int length;
    byte[] lengthBytes;
    ByteBuffer lengthBuffer;
    PipeCipher decoder = null;

    StreamReceiver(InputStream in, int specialFixedLength, ReceiverCallback cb) {
        this.input = in;
        this.fixedLength = specialFixedLength;
        this.listener = cb;
        lengthBytes = new byte[Integer.BYTES];
        lengthBuffer = ByteBuffer.allocate(Integer.BYTES);
        // The thread starts at the end of the constructor, so every field must be set before start
        // is called.
        start();
    }

    byte[] typeByte = new byte[1];

    /**
     * Fills the buffer with repeated reads and calls onProgress after each chunk. End of stream
     * becomes an IOException. Clearing running can stop this early and leave the buffer partly
     * filled.
     */
    final void readFully(byte[] b) throws IOException {
        int i = 0;
        try {
            do {
                final int k = input.read(b, i, b.length - i);
                if (k == -1) throw new IOException("Receiver InputStream closed");
                i += k;
                listener.onProgress();
            } while (i < b.length && running);
        } catch (NullPointerException e) {
            // race condition: the input stream was already released
            throw new IOException("Receiver InputStream closed due to NullPointerException");
        }
    }

    @Override
    public final void run() {
        byte[] lengthBytes = this.lengthBytes;
        ByteBuffer lengthBuffer = this.lengthBuffer;
        byte[] typeByte = this.typeByte;
        final ReceiverCallback completer = listener;
        while (running) {
            try {
                readFully(typeByte);
                byte type = typeByte[0];
                if (type == 0 || type == 10 || type == 100 || type == 101) {
                    // A positive fixed length means records carry no length prefix and all have
                    // that size.
                    if (fixedLength > 0) length = fixedLength;
                    else {
                        readFully(lengthBytes);
                        lengthBuffer.clear();
                        lengthBuffer.put(lengthBytes);
                        // ByteBuffer reads big-endian by default, so the bytes 00 00 00 21 give a
                        // length of 33.
                        length = lengthBuffer.getInt(0);
                        // A negative length ends the reader through the IOException path. A length
                        // of 0 gives an empty record.
                        if (length < 0) throw new IOException("Receiver got invalid length " + length);
                    }
                    data = new byte[length];
                    readFully(data);
                    if (type == 0) {
                        if (!AppSettings.isSender) {
                            PipeCipher.setStatus(0);
                        }
                        // Unencrypted frames reach the callback only while the key status is 0.
                        // The receiving side sets that status from the record type just above.
                        if (PipeCipher.getKeyStatus() == 0) {
                            completer.onFrame(data);
                        }
                    } else if (type == 10) {
                        if (!AppSettings.isSender) {
                            PipeCipher.setStatus(1);
                        }
                        // The decoder is built once and reused for all later encrypted records of
                        // both types.
                        if (decoder == null) {
                            decoder = new PipeCipher(completer);
                        }
                        completer.onFrame(data = decoder.decrypt(data));
                    } else if (type == 100) {
                        completer.onPayload(data);
                    } else if (type == 101) {
                        if (decoder == null) {
                            decoder = new PipeCipher(completer);
                        }
                        completer.onPayload(data = decoder.decrypt(data));
                    }
                } else {
                    completer.onTypeByte(type);
                }
            } catch (IOException e) {
                // Any read or decode failure stops the loop after the current iteration.
                running = false;

                // error reading the input stream
                e.printStackTrace();
            }
        }
        // onEnd runs after the loop however it ended, so the callback always learns the stream is
        // finished.
        if (completer != null) completer.onEnd();
    }
}
