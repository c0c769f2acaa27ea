/*
 * Sends a synthetic microphone tone through the whole audio path and checks the played sound. The
 * recording AudioChannel feeds AudioDispatcher, whose AudioForwarder listener passes blocks to the
 * session. The session's transmitter channel produces packets, which the test pumps into the
 * receiving channel's onFrame for 2.5 s. The PCM captured by PcmTrackShadow is then measured for
 * level (RMS) and pitch (zero crossings).
 */
package com.torvofen;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** Microphone blocks go through the GSM channel to the speaker and still sound like the same tone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class AudioPathTest {

    /** An endless real-time microphone: a 440 Hz tone of the amplitude the supplier gives at each read. */
    static void micTone(java.util.function.IntSupplier amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine continues without a phase jump from one
            // block to the next.
            long t;
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try {
                    // At 8000 samples per second a read of n samples covers n/8 ms, for example 20
                    // ms for 160 samples, so the source delivers in real time.
                    Thread.sleep(n / 8);
                } catch (InterruptedException e) {
                }
                int amp = amplitude.getAsInt();
                for (int i = 0; i < n; i++, t++) a[off + i] = (short) (amp * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void micToneReachesSpeaker() throws Exception {
        micTone(() -> 8000);
        // Discards anything captured earlier, so the later take holds only this test's output.
        PcmTrackShadow.take();
        SessionThread session = new SessionThread();
        AudioChannel out = new AudioChannel(0, false, null, 0, null, null);
        out.frameBuffer = new byte[160];
        out.outputFrame = new byte[660];
        session.audioTransmitter = out;
        AudioChannel in = new AudioChannel(0, false, null, 0, null, null);
        in.startRecording();
        AudioForwarder mic = new AudioForwarder();
        mic.sender = session;
        AudioDispatcher.addListener(mic);
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            byte[] packet = out.peekPacket();
            if (packet != null) in.onFrame(packet);
            else Thread.sleep(10);
        }
        AudioDispatcher.removeListener(mic);
        // Stops the receiving channel's worker before reading what was played.
        in.worker.running = false;
        short[] s = PcmTrackShadow.take();
        int start = 0;
        while (start < s.length && s[start] == 0) start++;
        start += 800; // codec warm-up
        int n = s.length - start, crossings = 0;
        double energy = 0;
        for (int i = start; i < s.length; i++) {
            energy += s[i] * (double) s[i];
            // A sine changes sign twice per cycle, so 440 Hz over n samples gives about 880 × n /
            // 8000 crossings.
            if (i > start && (s[i - 1] < 0) != (s[i] < 0)) crossings++;
        }
        // More than 4000 samples means over half a second of tone at 8000 Hz.
        assertTrue("tone played: " + n, n > 4000);
        // For example, 8000 samples with 880 crossings give 880 / 2 / 1.0 s = 440 Hz.
        double rms = Math.sqrt(energy / n), hz = crossings / 2.0 / (n / 8000.0);
        // A sine of amplitude 8000 has an RMS of 8000 / √2, about 5657; the codec may move it by
        // less than 1500.
        assertTrue("level kept: " + rms, Math.abs(rms - 8000 / Math.sqrt(2)) < 1500);
        assertTrue("pitch kept: " + hz, Math.abs(hz - 440) < 25);
    }
}
