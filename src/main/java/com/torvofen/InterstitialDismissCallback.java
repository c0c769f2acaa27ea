/*
 * Clears the shared AdManager.interstitialAd field as soon as the full-screen ad is shown, so that
 * field no longer holds an ad already on screen; dismissal and failure to show are ignored.
 */
package com.torvofen;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

final class InterstitialDismissCallback extends FullScreenContentCallback {
    @Override
    public final void onAdShowedFullScreenContent() {
        AdManager.interstitialAd = null;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(final AdError code) {
    }
}
