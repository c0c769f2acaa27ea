// Stand-in for Google Play Billing (com.android.billingclient:billing), under the name the code uses: the details of
// a product offered in the store.
package com.android.billingclient.api;

public final class p_2 {
    private final String productId;
    private final String price;

    public p_2(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    /** The formatted price. */
    public String a() {
        return price;
    }

    public String b() {
        return productId;
    }
}
