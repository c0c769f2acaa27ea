// Stand-in: Google Mobile Ads ad event.
package com.google.android.gms.internal.ads;

public final class ja0 {
    public static final ja0 r = new ja0();
    public static final ja0 o = new ja0();
}
