/*
 * Maps receipt state strings to n1.a_2 values and passes them on with the receipt id. It also
 * edits the JSON string in AppSettings.amazonIapPaymentsMemory while holding a lock on
 * AppSettings.class.
 */
package receipts;

import com.torvofen.AppSettings;

import g1.d_2;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiptHandler {
    public static void applyReceiptState(String receiptId, String state) {
        n1.a_2 result;
        // Matching is case-insensitive: "fulfilled" gives FULFILLED, "unavailable" and
        // "unavailable_canceled" both give UNAVAILABLE, and null or any other string returns
        // without a call.
        if (state == null) {
            return;
        }
        if (state.equalsIgnoreCase("fulfilled")) {
            result = n1.a_2.FULFILLED;
        } else {
            result = state.equalsIgnoreCase("unavailable") ? n1.a_2.UNAVAILABLE : state.equalsIgnoreCase("unavailable_canceled") ? n1.a_2.UNAVAILABLE : null;
        }
        if (result == null) {
            return;
        }
        int i = f1.a_2.a;
        d_2.d().b(receiptId, result);
    }

    public static void removeReceipt(String receiptId) {
        synchronized (AppSettings.class) {
            try {
                // If the stored string does not parse, the JSONException is swallowed and the
                // stored value stays as it was.
                JSONObject jSONObject = new JSONObject(AppSettings.amazonIapPaymentsMemory);
                JSONObject optJSONObject = jSONObject.optJSONObject("receipts");
                // A missing "receipts" object becomes an empty one, so the key is written back
                // even when nothing was removed.
                if (optJSONObject == null) {
                    optJSONObject = new JSONObject();
                }
                optJSONObject.remove(receiptId);
                jSONObject.put("receipts", optJSONObject);
                AppSettings.amazonIapPaymentsMemory = jSONObject.toString();
            } catch (JSONException unused) {
            }
        }
    }

    public static void setProcessedUserId(String userId) {
        synchronized (AppSettings.class) {
            try {
                JSONObject jSONObject = new JSONObject(AppSettings.amazonIapPaymentsMemory);
                jSONObject.put("processedUserId", userId);
                AppSettings.amazonIapPaymentsMemory = jSONObject.toString();
            } catch (JSONException unused) {
            }
        }
        // Runs after the lock is released, including when the JSON update failed.
        AppSettings.savePreferences();
    }
}
