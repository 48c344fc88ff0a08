// Stand-in for the Play Billing library: see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Answers on the calling thread from BillingStore.
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in Play Billing, build() throws unless pending purchases are
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub connects at once; Play Billing connects asynchronously and reports on the main
     * thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    // a disconnected client answers SERVICE_DISCONNECTED to every call
    private BillingResult result(int responseCode) {
        return new BillingResult(connected ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = BillingStore.products.get(product.productId);
            if (connected && details != null && details.productType.equals(product.productType))
                found.add(details);
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : BillingStore.owned.values())
            if (connected && purchase.productType.equals(params.productType))
                found.add(purchase);
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }

    /**
     * This stub reports the outcome before returning, with no purchase screen; Play Billing shows
     * the screen and reports later through onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = result(BillingStore.paying ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        List<Purchase> purchases = null;
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(params.productDetailsParamsList.get(0).productDetails);
            BillingStore.owned.put(purchase.purchaseToken, purchase);
            purchases = Collections.singletonList(purchase);
        }
        purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
        return billingResult;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = connected && BillingStore.owned.remove(params.purchaseToken) != null;
        listener.onConsumeResponse(result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
