// Stand-in for the consent SDK (Google User Messaging Platform), renamed: the one consent client of the
// app (also reached as x2.i0_2.a), holding the consent information and the forms.
package consent;

import android.content.Context;

import x2.c2_2;

public class ConsentClient {
    private static ConsentClient instance;

    private final c2_2 consentInformation = new c2_2();
    private final PrivacyForm consentForm = new PrivacyForm();

    public static synchronized ConsentClient getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentClient();
        }
        return instance;
    }

    public c2_2 b() {
        return consentInformation;
    }

    public PrivacyForm getConsentForm() {
        return consentForm;
    }
}
