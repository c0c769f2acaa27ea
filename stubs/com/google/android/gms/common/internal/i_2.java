// Stand-in: precondition checks of a renamed Play-services library.
package com.google.android.gms.common.internal;

public final class i_2 {
    public static <T> T e(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }
}
