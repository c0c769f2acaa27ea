// Stand-in: Google Mobile Ads ad-event listener.
package com.google.android.gms.internal.ads;

public interface oh0 {
    void r0(Object event);
}
