// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): the SDK entry point.
// It serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public static void initialize(Context context) {
    }
}
