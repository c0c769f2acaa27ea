/*
 * Wraps an output stream and records when the last write completed, so callers can tell how long
 * the stream has been idle.
 */
package com.torvofen;

import java.io.IOException;
import java.io.OutputStream;

final class StreamWriter {
    private OutputStream out;
    long lastWriteTime;

    StreamWriter(OutputStream os) {
        out = os;
        StreamWriter.this.lastWriteTime = 0;
    }

    public final void close() throws IOException {
        out.close();
    }

    public final void flush() throws IOException {
        out.flush();
    }

    public final void write(byte[] b) throws IOException {
        out.write(b);
        // The stamp is set only after the write returns, so a write that throws leaves the
        // previous time. It stays 0 until the first successful write.
        lastWriteTime = System.currentTimeMillis();
    }
}
