// Stand-in for Google Play Billing (com.android.billingclient:billing): connection events of the client.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
