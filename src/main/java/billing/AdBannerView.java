/*
 * Payment state lives as JSON text in AppSettings.googlePlayIabPaymentsMemory, keyed by purchase
 * token and guarded by the AppSettings.class lock. The constructor connects at once, and resume
 * and refreshPurchases re-run the purchase query. Given a list of purchases, handlePurchases
 * acknowledges them, stores the new tokens as unprocessed, then calls loadAd, which sends every
 * unprocessed payment. Both queryProducts and purchase take '%'-records and read the product id
 * from field 4.
 */
package billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.n_2;
import com.torvofen.AppSettings;
import com.torvofen.BabyPhone;
import com.torvofen.ProgressDialogHelper;
import com.torvofen.PurchaseMessageHandler;
import com.torvofen.SessionThread;
import com.belneto.wifibabymonitor.free.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.AddressCodec;

/**
 * The Google Play billing manager of the activity (also named BillingManager): connects to the
 * store, finds the owned purchases, queries the products of the License Manager, launches purchases
 * and has each payment registered with the licence server.
 */
public final class AdBannerView {
    final BabyPhone activity;
    final BillingClient billingClient;
    boolean subscriptionsSupported;
    /**
     * Cleared in handlePurchases once the success dialog is posted, so each launched flow yields
     * at most one dialog.
     */
    boolean purchaseFlowLaunched;

    public AdBannerView(BabyPhone activity) {
        this.activity = activity;
        this.billingClient = new BillingClient(activity.getApplicationContext());
        this.billingClient.startConnection(new BillingSetupListener(this));
    }

    public void destroy() {
        billingClient.endConnection();
    }

    public void resume() {
        queryPurchases();
    }

    public void refreshPurchases() {
        queryPurchases();
    }

    void queryPurchases() {
        billingClient.h("inapp", new PurchaseQueryListener(this, new ArrayList()));
    }

    /**
     * Acknowledges the owned purchases, stores the new ones as payments not yet processed on the
     * server and sends these for registration.
     */
    static void handlePurchases(AdBannerView manager, ArrayList purchases) {
        boolean newPurchase = false;
        synchronized (AppSettings.class) {
            try {
                JSONObject payments = new JSONObject(AppSettings.googlePlayIabPaymentsMemory);
                for (Object entry : purchases) {
                    l_2 purchase = (l_2) entry;
                    // Every purchase passed in is acknowledged, including ones already stored;
                    // only the storing below is limited to new tokens.
                    manager.billingClient.acknowledgePurchase(purchase, new BillingStatusListener(purchase));
                    // The purchase token inside the JSON from a() is the map key. A purchase seen
                    // twice therefore keeps one entry, and that entry keeps its processed flag.
                    String key = new JSONObject(purchase.a()).getString("purchaseToken");
                    if (!payments.has(key)) {
                        JSONObject payment = new JSONObject();
                        payment.put("originalJson", purchase.a());
                        payment.put("signature", purchase.b());
                        // New entries start unprocessed so that loadAd picks them up. A
                        // JSONException leaves the stored memory as it was, because the assignment
                        // below is inside the try.
                        payment.put("successfullyProcessedOnServer", false);
                        payments.put(key, payment);
                        newPurchase = true;
                    }
                }
                AppSettings.googlePlayIabPaymentsMemory = payments.toString();
            } catch (JSONException e) {
            }
        }
        AppSettings.savePreferences();
        // The dialog needs both a token not seen before and a launched flow, so purchases that are
        // merely found again, for example on resume, show no dialog.
        if (newPurchase && manager.purchaseFlowLaunched) {
            manager.purchaseFlowLaunched = false;
            SessionThread.postMessage(BabyPhone.EventType.BILLING_ALERTDIALOG_IAB_PURCHASE_SUCCESSFUL, new String[]{AppSettings.getString(R.string.ALERT_BUY_LICENSE_PURCHASE_CONFIRMED_Title), AppSettings.getString(R.string.PROGRESS_Please_Wait)}, false);
        }
        // Sends all payments not yet confirmed by the server, not only this batch's, so entries
        // from earlier sends that got no confirmation go out again.
        loadAd(manager.activity);
    }

    /**
     * Sends the stored Google Play payments that the licence server has not processed yet, as
     * "10_<device uid>_<app version>_<encoded JSON>"; the reply "!10_" marks the registered ones.
     */
    public static void loadAd(Context context) {
        JSONObject unprocessed = new JSONObject();
        synchronized (AppSettings.class) {
            try {
                JSONObject payments = new JSONObject(AppSettings.googlePlayIabPaymentsMemory);
                JSONArray names = payments.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    JSONObject payment = payments.getJSONObject(names.getString(i));
                    // optBoolean defaults to false, so an entry that lacks the flag also counts as
                    // unprocessed.
                    if (!payment.optBoolean("successfullyProcessedOnServer", false)) {
                        unprocessed.put(names.getString(i), payment);
                    }
                }
            } catch (JSONException e) {
            }
        }
        // When nothing is unprocessed, nothing is sent. The map is UTF-8 encoded and then Base64,
        // whose alphabet has no '_', so the payload cannot add separators to the message.
        if (unprocessed.length() > 0) {
            new PurchaseMessageHandler(context, "10_" + AppSettings.deviceUID + "_" + AppSettings.appVersion + "_"
                    + AddressCodec.encode(unprocessed.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Queries the store for the products of the '%'-records in items (product id in field 4) and
     * posts SET_LICENSE_DATA_ITEMS_GOOGLE_PLAY with "success" or "error", the licence info and the
     * product details.
     */
    public void queryProducts(ArrayList<String> items, final ArrayList details, final Object[] licenseInfo) {
        ArrayList<String> productIds = new ArrayList<String>();
        for (String item : items) {
            // Example: "a%b%c%d%P" splits into five fields and adds P. "a%b%c%d%" drops its
            // trailing empty field, leaves four, and is skipped.
            String[] fields = item.split("%");
            if (fields.length > 4) {
                productIds.add(fields[4]);
            }
        }
        billingClient.queryProductDetails(productIds, new n_2() {
            @Override
            public void e(BillingResult result, List list) {
                // Response code 0 is the billing OK code. Details are added only then, but the
                // message is posted in both cases, so the caller always gets an answer.
                boolean ok = result.getResponseCode() == 0;
                if (ok) {
                    details.addAll(list);
                }
                SessionThread.postMessage(BabyPhone.EventType.SET_LICENSE_DATA_ITEMS_GOOGLE_PLAY, new Object[]{ok ? "success" : "error", licenseInfo, details}, false);
            }
        });
    }

    /**
     * Starts buying item (a '%'-record, product id in field 4) for the account extra: shows progress
     * 1003, queries the product, then launches the purchase flow.
     */
    public void purchase(BabyPhone phone, String item, String extra) {
        ProgressDialogHelper.show(phone, 1003, AppSettings.getString(R.string.PROGRESS_Please_Wait), null, false);
        // item must have at least five '%'-fields with a non-empty fifth; otherwise there is no
        // index 4, and this throws ArrayIndexOutOfBoundsException after the progress dialog is
        // already shown.
        String productId = item.split("%")[4];
        billingClient.queryProductDetails(Collections.singletonList(productId),
                new PurchaseFlowCallback(new PurchaseFlowCallback.Request(this, phone, productId, extra)));
    }
}
