// Stand-in for Google Play Billing (com.android.billingclient:billing), under the name the code uses: listener of an
// acknowledgement.
package com.android.billingclient.api;

public interface c_2 {
    void c(BillingResult result);
}
