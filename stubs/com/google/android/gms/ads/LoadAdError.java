// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): why an ad did not load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
