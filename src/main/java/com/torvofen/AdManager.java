/*
 * Keeps ad state in static fields, and setupConsent must run first because it assigns the consent
 * information that initIfConsented and isConsentRequired read. Once consent allows ad requests,
 * initMobileAds configures and starts the Mobile Ads SDK a single time. addBannerView checks that
 * start before it loads an interstitial. The banner created by addBannerView sits in one static
 * field that the pause, resume and destroy methods act on, and each of them does nothing while it
 * is null. showInterstitial displays whatever interstitialAd holds, unless it is null or
 * AppSettings.isSender is set.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.belneto.wifibabymonitor.free.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import a2.ConsentUpdateSuccessListener;
import codec.PayloadCodec;
import app.crypto.AddressCodec;
import consent.ConsentClient;
import consent.ConsentInformation;
import consent.ConsentRequestParameters;

/**
 * Centralized management of Google Mobile Ads SDK.
 * Handles consent flow, SDK initialization, banner/interstitial ad lifecycle.
 */
public final class AdManager {

	/**
	 * Shared with addBannerView, which only requests an interstitial once this flag is true.
	 */
	protected static final AtomicBoolean initialized = new AtomicBoolean(false);
	private static ConsentInformation consentInformation = null;
	private static AdBannerView banner = null;
	static InterstitialAd interstitialAd = null;

	protected static Drawable cachedDrawable1 = null;
	protected static Drawable cachedDrawable2 = null;
	protected static Drawable cachedDrawable3 = null;

	/**
	 * SDK initialization idempotence guarded by AtomicBoolean (getAndSet atomically sets true and returns previous value).
	 */
	private static void initMobileAds(Context context) {
		if (initialized.getAndSet(true))
			return;

		ArrayList<String> testDevices = new ArrayList<String>();
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");
		testDevices.add("");

		// The request configuration is applied before MobileAds.initialize, so it covers the
		// requests made after startup.
		RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevices)
				.setMaxAdContentRating("").build();
		MobileAds.setRequestConfiguration(configuration);

		MobileAds.initialize(context);
	}

	public static void initIfConsented(BabyPhone activity) {
		// Requires setupConsent to have run first, since consentInformation starts out null.
		if (consentInformation.canRequestAds())
			initMobileAds(activity);
	}

	static boolean isConsentRequired() {
		return consentInformation.getPrivacyOptionsRequirementStatus() == 3;
	}

	static void setupConsent(BabyPhone activity) {
		ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
		builder.b();
		ConsentRequestParameters params = builder.build();
		consentInformation = ConsentClient.getInstance(activity).getConsentInformation();
		consentInformation.requestConsentInfoUpdate(activity, params, new ConsentUpdateSuccessListener(activity),
				new PrivacyConsentCallback());
		// Repeat calls to initMobileAds return at once, so checking here as well as in
		// initIfConsented still starts the SDK only once.
		if (consentInformation.canRequestAds())
			initMobileAds(activity);
	}

	static void destroyBanner() {
		if (banner != null) {
			banner.destroyAd();
			banner = null;
		}
	}

	static void pauseBanner() {
		if (banner != null)
			banner.pauseAd();
	}

	static void resumeBanner() {
		if (banner != null)
			banner.resumeAd();
	}

	static void addBannerView(BabyPhone activity) {
		LinearLayout linearLayoutGroup = (LinearLayout) activity.findViewById(R.id.linearLayoutGroupMainFree);
		// Starts from a total weight of 1 and subtracts the weight of every visible weighted
		// child, so the banner gets what is left; e.g. visible children weighted 0.3 and 0.5 leave
		// 0.2. Gone children and children with weight 0 or less are skipped.
		float remaining = 1.0f;
		for (int i = 0; i < linearLayoutGroup.getChildCount(); i++) {
			View child = linearLayoutGroup.getChildAt(i);
			if (child.getVisibility() != View.GONE
					&& child.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				float childWeight = ((LinearLayout.LayoutParams) child.getLayoutParams()).weight;
				if (childWeight > 0)
					remaining -= childWeight;
			}
		}
		banner = new AdBannerView(activity, linearLayoutGroup.getOrientation(),
				remaining);
		linearLayoutGroup.addView(banner);

		// An interstitial is requested only when the SDK has been started and the application
		// context exists; any exception from decoding the id or loading is swallowed, so the
		// banner stays in place either way.
		if (initialized.get() && AppSettings.appContext != null) {
			try {
				String interstitialId = PayloadCodec.decode("",
						AddressCodec.decode(""), AddressCodec.decode(""));
				AdRequest adRequestI = new AdRequest.Builder().build();
				InterstitialAd.load(AppSettings.appContext, interstitialId, adRequestI, new InterstitialLoadCallback());
			} catch (Exception e) {
			}
		}
	}

	public static void showInterstitial(FragmentActivity fragmentActivity) {
		// Skipped while no interstitial is held or while AppSettings.isSender is true.
		if (interstitialAd != null && !AppSettings.isSender)
			interstitialAd.show(fragmentActivity);
	}
}
