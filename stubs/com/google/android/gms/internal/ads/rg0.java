// Stand-in: Google Mobile Ads ad-closed listener.
package com.google.android.gms.internal.ads;

public interface rg0 {
    void zzr();
}
