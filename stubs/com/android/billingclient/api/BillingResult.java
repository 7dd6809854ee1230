// Stand-in for Google Play's billing library and service, which can't be had here (see README).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    /**
     * Holds only a response code; the library's result also carries a debug message.
     */
    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
