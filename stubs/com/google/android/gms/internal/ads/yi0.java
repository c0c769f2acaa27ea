// Stand-in: Google Mobile Ads ad-click follow-up listener.
package com.google.android.gms.internal.ads;

public interface yi0 {
    void O();
}
