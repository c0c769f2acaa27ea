// Stand-in for Google Play Billing (com.android.billingclient:billing): the client of the store. It answers
// "not paid": setup succeeds, the store offers no products, owns no purchases, and a purchase flow
// does not launch. Only a test's own call to setOwnedPurchases makes it report an owned purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private static final Map<String, List<l_2>> ownedPurchases = new HashMap<String, List<l_2>>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingClient(Context context) {
    }

    /** For tests only: the store reports these purchases of the type ("inapp" or "subs") as owned. */
    public static synchronized void setOwnedPurchases(String type, l_2... purchases) {
        ownedPurchases.put(type, Arrays.asList(purchases));
    }

    private static synchronized List<l_2> owned(String type) {
        List<l_2> list = ownedPurchases.get(type);
        return list == null ? new ArrayList<l_2>() : new ArrayList<l_2>(list);
    }

    /**
     * Reports a successful setup every time, without binding to the Google Play service, and never
     * calls onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void endConnection() {
    }

    /** Whether subscriptions are supported. */
    public BillingResult d() {
        return new BillingResult(OK);
    }

    /** Queries the owned purchases of a type. */
    public void h(final String type, final n_2 listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.e(new BillingResult(OK), owned(type));
            }
        });
    }

    public void queryProductDetails(List<String> productIds, final n_2 listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.e(new BillingResult(BILLING_UNAVAILABLE), new ArrayList<p_2>());
            }
        });
    }

    /** Launches a purchase flow. */
    public BillingResult f(Activity activity, g_2 params) {
        return new BillingResult(BILLING_UNAVAILABLE);
    }

    /**
     * Reports OK without contacting Google Play, so nothing is acknowledged with the store.
     */
    public void acknowledgePurchase(l_2 purchase, final c_2 listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.c(new BillingResult(OK));
            }
        });
    }
}
