// Stand-in: Google Mobile Ads ad-opened listener.
package com.google.android.gms.internal.ads;

public interface og0 {
    void zzb();
}
