// Stand-in: Google Mobile Ads ad-impression listener.
package com.google.android.gms.internal.ads;

public interface jg0 {
    void zza();
}
