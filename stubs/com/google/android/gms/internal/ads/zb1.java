// Stand-in: Google Mobile Ads error helper that tags an error with its context code.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zze;

public final class zb1 {
    /** The error for the given context; the error itself carries everything a listener reads. */
    public static zze c(int context, zze error) {
        return error;
    }
}
