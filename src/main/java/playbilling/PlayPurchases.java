/*
 * Updates the Google Play payment record kept as a JSON object in
 * AppSettings.googlePlayIabPaymentsMemory, keyed by payment key.
 */
package playbilling;

import com.torvofen.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play payments bookkeeping.
 */
public final class PlayPurchases {
    /**
     * Marks the stored Google Play payment key as processed by the licence server and saves.
     */
    public static void registerLicense(String key) {
        // The JSON string is read, changed and written back under the AppSettings.class lock.
        synchronized (AppSettings.class) {
            try {
                JSONObject payments = new JSONObject(AppSettings.googlePlayIabPaymentsMemory);
                JSONObject payment = payments.optJSONObject(key);
                // An unknown key or unparsable JSON leaves the string unchanged, and preferences
                // are still saved below.
                if (payment != null) {
                    payment.put("successfullyProcessedOnServer", true);
                    AppSettings.googlePlayIabPaymentsMemory = payments.toString();
                }
            } catch (JSONException e) {
            }
        }
        AppSettings.savePreferences();
    }
}
