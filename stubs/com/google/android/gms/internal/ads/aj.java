// Stand-in: Google Mobile Ads ad event.
package com.google.android.gms.internal.ads;

public final class aj {
    public static final aj v = new aj();
}
