// Stand-in for Google Play Billing (com.android.billingclient:billing): the result of a billing call.
// Response code 0 is OK, 3 is "billing unavailable".
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
