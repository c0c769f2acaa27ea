// Stand-in for the Amazon Appstore SDK (com.amazon.device:amazon-appstore-sdk): a product of the store.
package com.amazon.device.iap.model;

public final class Product {
    private final String price;

    public Product(String price) {
        this.price = price;
    }

    /** The formatted price. */
    public String a() {
        return price;
    }
}
