// Stand-in: Google Mobile Ads ad event.
package com.google.android.gms.internal.ads;

public final class t_2 {
    public static final t_2 y = new t_2();
}
