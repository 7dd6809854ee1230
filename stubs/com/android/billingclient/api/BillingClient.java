// Stand-in for Google Play's billing library and service, which can't be had here (see README).
// It answers unpaid: only a test's own call makes a billing flow buy or the service disconnect.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    // The service's state outlives each client, as Google Play's does.
    private static final Map<String, List<Purchase>> purchasesByType = new HashMap<>();
    private static boolean nextFlowBuys = false;
    private static boolean serviceDisconnected = false;
    private static int tokenCount = 0;

    private final PurchasesUpdatedListener listener;
    // Like the real service, it answers later on the main thread, not inside the call.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test call: the next billing flow buys its sku instead of being cancelled. */
    public static void setNextFlowBuys(boolean buys) {
        nextFlowBuys = buys;
    }

    /** Test call: while set, startConnection reports the service disconnected. */
    public static void setServiceDisconnected(boolean disconnected) {
        serviceDisconnected = disconnected;
    }

    /** Test call: back to a service with no purchases that answers unpaid. */
    public static void reset() {
        purchasesByType.clear();
        nextFlowBuys = false;
        serviceDisconnected = false;
    }

    /**
     * The context is ignored here, and build never checks for a listener, whereas the library's
     * builder throws when none is set.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (serviceDisconnected) {
            mainHandler.post(stateListener::onBillingServiceDisconnected);
        } else {
            ready = true;
            mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(0)));
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> held = purchasesByType.get(skuType);
        return new Purchase.PurchasesResult(held == null ? new ArrayList<>() : new ArrayList<>(held));
    }

    /**
     * Answers OK for every sku with only its id and type, no price or title, unlike the library,
     * which returns details from Google Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getType()));
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(0), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextFlowBuys) {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(1), null));
            return new BillingResult(0);
        }
        nextFlowBuys = false;
        SkuDetails skuDetails = params.getSkuDetails();
        Purchase purchase = new Purchase(skuDetails.getSku(), "token-" + (++tokenCount));
        purchasesByType.computeIfAbsent(skuDetails.getType(), type -> new ArrayList<>()).add(purchase);
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(0), bought));
        return new BillingResult(0);
    }

    /**
     * Always reports success without reading the token, where the library sends it to Google Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(0)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            listener = purchasesUpdatedListener;
            return this;
        }

        /**
         * Does nothing in this stub; the library requires this call before build.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
