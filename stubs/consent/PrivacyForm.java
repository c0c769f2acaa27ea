// Stand-in for the consent SDK (Google User Messaging Platform), renamed: the consent and privacy-options
// forms. With "no ads" no form is required, so each closes at once without an error.
package consent;

import android.app.Activity;

import events.EventSource;

public class PrivacyForm {
    public interface DismissListener {
        void onDismissed(PrivacyFormError error);
    }

    public void showPrivacyOptionsForm(Activity activity, DismissListener listener) {
        listener.onDismissed(null);
    }

    public void loadAndShowIfRequired(Activity activity, EventSource.EventListener listener) {
        listener.onEvent(null);
    }
}
