/*
 * Fills a buffering JitterBuffer by hand: each step encodes a silent frame into the ring slot at
 * writeIndex modulo capacity, stores its length and advances writeIndex. Pulls return nothing
 * while filling, then one 160-sample frame each for all 30 written, 0 when empty, and no positive
 * count after close.
 */
package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A buffering jitter buffer plays nothing until 25 frames are in, then one decoded frame per pull. */
public class JitterBufferTest {

    @Test
    public void waitsForFillThenDrains() {
        JitterBuffer b = new JitterBuffer(true);
        AudioCodec enc = new AudioCodec();
        short[] out = new short[160];
        for (int f = 0; f < 30; f++) {
            int slot = b.writeIndex % b.capacity;
            b.lengths[slot] = enc.encode(new short[160], 0, b.frames[slot], 160);
            b.writeIndex++;
            if (f < 24) assertEquals("plays only after 25 frames", 0, b.pullFrame(out));
        }
        for (int f = 0; f < 30; f++) assertEquals(160, b.pullFrame(out));
        assertEquals("empty", 0, b.pullFrame(out));
        // writeIndex moves on without a frame being encoded, so close is checked while a write is
        // still counted.
        b.writeIndex++;
        b.close();
        assertTrue("closed", b.pullFrame(out) <= 0);
    }
}
