// Stand-in for the consent SDK (Google User Messaging Platform), renamed: the one consent client of the
// app, holding the consent information and the forms.
package consent;

import android.content.Context;

public class ConsentClient {
    private static ConsentClient instance;

    private final ConsentInformation consentInformation = new ConsentInformation();
    private final PrivacyForm consentForm = new PrivacyForm();

    public static synchronized ConsentClient getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentClient();
        }
        return instance;
    }

    public ConsentInformation getConsentInformation() {
        return consentInformation;
    }

    public PrivacyForm getConsentForm() {
        return consentForm;
    }
}
