// Stand-in for Google Play's billing library and service, which can't be had here (see README).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails: sku=" + sku + ", type=" + type;
    }
}
