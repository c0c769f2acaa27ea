/*
 * Sets one Samsung Apps payment, looked up by its key in the stored payment JSON, to processed,
 * then saves the settings.
 */
package altbilling;

import com.torvofen.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alternative store (Samsung Apps) payments bookkeeping.
 */
public final class AltPurchases {
    /**
     * Marks the stored payment key as processed by the licence server and saves.
     */
    public static void registerLicense(String key) {
        // Locking AppSettings.class keeps this read-modify-write of the payment JSON from
        // interleaving with the billing code, which rewrites payment memory under the same lock.
        synchronized (AppSettings.class) {
            try {
                JSONObject payments = new JSONObject(AppSettings.samsungAppsIapPaymentsMemory);
                JSONObject payment = payments.optJSONObject(key);
                if (payment != null) {
                    payment.put("successfullyProcessedOnServer", true);
                    AppSettings.samsungAppsIapPaymentsMemory = payments.toString();
                }
            } catch (JSONException e) {
            }
        }
        // Runs outside the lock, and also runs when the key was unknown or the JSON failed to
        // parse; in those cases the memory is unchanged.
        AppSettings.savePreferences();
    }
}
