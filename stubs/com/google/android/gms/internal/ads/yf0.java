// Stand-in: Google Mobile Ads ad-click listener.
package com.google.android.gms.internal.ads;

public interface yf0 {
    void onAdClicked();
}
