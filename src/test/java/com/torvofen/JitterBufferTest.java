package com.torvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GSM frames put into a buffering jitter buffer come out as the same tone, after the initial fill. */
public class JitterBufferTest {

    static short[] tone(int frame, double hz) {
        short[] s = new short[160];
        for (int i = 0; i < 160; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (frame * 160 + i) / 8000.0));
        }
        return s;
    }

    @Test
    public void toneSurvivesCodingAndWaitsForFill() {
        JitterBuffer b = new JitterBuffer(true);
        AudioCodec enc = new AudioCodec();
        short[] out = new short[160];
        double energyIn = 0, energyOut = 0;
        int crossings = 0, samples = 0;
        for (int f = 0; f < 40; f++) {
            short[] in = tone(f, 440);
            int slot = b.writeIndex % b.capacity;
            b.lengths[slot] = enc.encode(in, 0, b.frames[slot], 160);
            assertEquals(33, b.lengths[slot]);
            b.writeIndex++;
            if (f < 24) {
                assertEquals("plays only after 25 frames", 0, b.pullFrame(out));
            }
        }
        for (int f = 0; f < 40; f++) {
            assertEquals(160, b.pullFrame(out));
            if (f < 5) continue; // decoder warm-up
            short[] in = tone(f, 440);
            for (int i = 0; i < 160; i++) {
                energyIn += in[i] * (double) in[i];
                energyOut += out[i] * (double) out[i];
                if (i > 0 && (out[i - 1] < 0) != (out[i] < 0)) crossings++;
            }
            samples += 160;
        }
        assertEquals(0, b.pullFrame(out));
        double ratio = energyOut / energyIn;
        assertTrue("energy kept: " + ratio, ratio > 0.7 && ratio < 1.3);
        double hz = crossings / 2.0 / (samples / 8000.0);
        assertTrue("frequency kept: " + hz, Math.abs(hz - 440) < 20);
        b.close();
        assertTrue(b.pullFrame(out) <= 0);
    }
}
