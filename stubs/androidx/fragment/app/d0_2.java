// Stand-in: the shrinker's helper for an unboxed enum (ordinal = value - 1, values = 1..n).
package androidx.fragment.app;

public final class d0_2 {
    public static int b(final int value) {
        return value - 1;
    }

    public static int[] c(final int count) {
        final int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = i + 1;
        return values;
    }
}
