/*
 * Replaces Robolectric's AudioTrack shadow, so tests can read back the PCM written and the
 * playback head advances with real time.
 */
package com.torvofen;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** An AudioTrack that keeps the 16-bit samples written to it and plays them at 8000 Hz. */
@Implements(AudioTrack.class)
public class PcmTrackShadow extends ShadowAudioTrack {

    /**
     * Shared by all tracks: writes from any track append here, and take drains it.
     */
    static short[] played = new short[0];
    static int count;
    private long startTime;
    private int written;

    public static synchronized short[] take() {
        // Copies only the count valid samples, then resets count; take and the write both lock the
        // class, so a drain never sees a half-copied write.
        short[] s = Arrays.copyOf(played, count);
        count = 0;
        return s;
    }

    @Implementation
    protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
        synchronized (PcmTrackShadow.class) {
            // Grows to twice the size needed: count 100 plus 160 new samples in a 200-slot array
            // gives a 520-slot array.
            if (count + size > played.length) played = Arrays.copyOf(played, 2 * (count + size));
            System.arraycopy(data, off, played, count, size);
            count += size;
        }
        written += size;
        return size;
    }

    @Override
    @Implementation
    protected void play() {
        startTime = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        // Eight frames per elapsed millisecond is 8000 Hz, capped at what was written: 250 ms
        // after play gives 2000, or 1600 if only 1600 were written.
        return (int) Math.min(written, (System.currentTimeMillis() - startTime) * 8);
    }
}
