/*
 * Stand-in for the Google Play billing helper, whose store can't be had here. A purchase of a SKU
 * with its token.
 */
package com.priredex.common.purchase;

public class Purchase {
    private final String sku;
    private final String token;

    /**
     * The billing helper's Purchase parses its SKU and token from the store's purchase JSON and
     * signature.
     */
    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", " + token + ")";
    }
}
