/*
 * Stores a freshly loaded interstitial in the shared AdManager.interstitialAd field and attaches
 * an InterstitialDismissCallback, which clears that field once the ad is shown; a failed load sets
 * the field to null.
 */
package com.torvofen;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    @Override
    public final void onAdLoaded(final InterstitialAd ad) {
        AdManager.interstitialAd = ad;

        AdManager.interstitialAd.setFullScreenContentCallback(new InterstitialDismissCallback());
    }

    @Override
    public final void onAdFailedToLoad(final LoadAdError code) {
        AdManager.interstitialAd = null;
    }
}
