// Stand-in: the shrinker's outline of VibrationEffect.createWaveform(timings, 0) (repeats from the start).
package androidx.appcompat.widget;

import android.os.VibrationEffect;

public final class e1_2 {
    public static VibrationEffect d(final long[] timings) {
        return VibrationEffect.createWaveform(timings, 0);
    }
}
