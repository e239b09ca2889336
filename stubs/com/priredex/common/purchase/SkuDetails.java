/*
 * Stand-in for the Google Play billing helper, whose store can't be had here. A SKU's price.
 */
package com.priredex.common.purchase;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + price + ")";
    }
}
