// Stand-in for Google Play Billing (com.android.billingclient:billing), under the name the code uses: a purchase, as
// the store's JSON text with its signature.
package com.android.billingclient.api;

public final class l_2 {
    private final String originalJson;
    private final String signature;

    public l_2(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** The purchase as JSON (productId, purchaseToken, ...). */
    public String a() {
        return originalJson;
    }

    public String b() {
        return signature;
    }
}
