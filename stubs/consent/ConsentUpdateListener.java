// Stand-in for the consent SDK (Google User Messaging Platform), renamed: listener of a consent
// information update.
package consent;

public interface ConsentUpdateListener {
    void onConsentUpdated();
}
