// Stand-in for Google Play Billing (com.android.billingclient:billing), under the name the code uses: the parameters
// of a purchase flow (the product and the account it is bought for).
package com.android.billingclient.api;

public final class g_2 {
    final String productId;
    final String accountId;

    public g_2(String productId, String accountId) {
        this.productId = productId;
        this.accountId = accountId;
    }
}
