// Stand-in: Google Mobile Ads ad-event listener set.
package com.google.android.gms.internal.ads;

public interface ej0 {
    void r0(Object event);

    void s0();

    void zzc();
}
