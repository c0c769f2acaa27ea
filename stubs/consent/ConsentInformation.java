// Stand-in for the consent SDK (Google User Messaging Platform), renamed: the consent
// information. It answers "no ads": ads may not be requested and no privacy options are required.
package consent;

import android.app.Activity;

public class ConsentInformation {
    /** Privacy options requirement: 1 = not required (3 would be required). */
    private static final int PRIVACY_OPTIONS_NOT_REQUIRED = 1;

    /** Whether ads may be requested. */
    public boolean canRequestAds() {
        return false;
    }

    /** The privacy options requirement status. */
    public int getPrivacyOptionsRequirementStatus() {
        return PRIVACY_OPTIONS_NOT_REQUIRED;
    }

    /** Updates the consent information: nothing to ask, so the update succeeds at once. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, ConsentUpdateListener onSuccess, ConsentUpdateListener onFailure) {
        // Runs before returning and sends no request, while the UMP SDK answers asynchronously
        // after a network update.
        onSuccess.onConsentUpdated();
    }
}
