/*
 * Runs once the consent information has been updated: the activity's consent client loads its form
 * and shows it only when one is required. The same activity is also passed into the
 * BabyPhoneListener that handles the dismissal.
 */
package a2;

import com.torvofen.BabyPhone;
import com.torvofen.BabyPhoneListener;

import consent.ConsentClient;
import consent.ConsentUpdateListener;

/**
 * Success listener of the consent update started in AdManager.setupConsent: shows the consent form
 * if one is required; when it is dismissed, BabyPhoneListener starts the ads SDK if consent allows.
 */
public final class ConsentUpdateSuccessListener implements ConsentUpdateListener {
    private final BabyPhone activity;

    public ConsentUpdateSuccessListener(BabyPhone activity) {
        this.activity = activity;
    }

    @Override
    public void onConsentUpdated() {
        ConsentClient.getInstance(activity).getConsentForm().loadAndShowIfRequired(activity, new BabyPhoneListener(activity));
    }
}
