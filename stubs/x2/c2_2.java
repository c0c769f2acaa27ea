// Stand-in for the consent SDK (Google User Messaging Platform), under the name the code uses: the consent
// information. It answers "no ads": ads may not be requested and no privacy options are required.
package x2;

import android.app.Activity;

import consent.ConsentUpdateListener;
import h3.e_2;

public class c2_2 {
    /** Privacy options requirement: 1 = not required (3 would be required). */
    private static final int PRIVACY_OPTIONS_NOT_REQUIRED = 1;

    /** Whether ads may be requested. */
    public boolean a() {
        return false;
    }

    public int b() {
        return PRIVACY_OPTIONS_NOT_REQUIRED;
    }

    /** Updates the consent information: nothing to ask, so the update succeeds at once. */
    public void d(Activity activity, e_2 params, ConsentUpdateListener onSuccess, ConsentUpdateListener onFailure) {
        onSuccess.onConsentUpdated();
    }
}
