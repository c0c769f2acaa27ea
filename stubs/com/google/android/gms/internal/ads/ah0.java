// Stand-in: Google Mobile Ads ad-overlay listener.
package com.google.android.gms.internal.ads;

public interface ah0 {
    void zzby(int reason);

    void zzbv();
}
