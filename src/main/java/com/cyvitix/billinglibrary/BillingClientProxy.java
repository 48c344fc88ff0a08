/*
 * Wraps a Play Billing client so that a caller gets purchase events through one IBillingCallback.
 * The call order matters: Initialize builds the client and wires purchasesUpdatedListener into it,
 * and StartClientConnection then connects. The connection result sets billingClientReady, which
 * gates product queries, price lookups, purchases and consumes. GetAvailableProducts fills
 * productDetailsMap, and the price and purchase methods read from it. Results come back
 * asynchronously through the listener fields, which turn them into callback calls carrying a
 * response code, a purchase's JSON or a consumed token.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingClientProxy {
    /**
     * Cache keyed by product ID. It is filled only once both product queries of a
     * GetAvailableProducts call have answered. If the same ID comes back under both product types,
     * the entry added later in allProductDetails replaces the earlier one.
     */
    private Map<String, ProductDetails> productDetailsMap = new ArrayMap<>();
    /**
     * Written only by billingClientStateListener: it becomes true after a setup result of OK, and
     * false after a failed setup or a disconnect. GetAvailableProducts, the two price getters,
     * PurchaseProduct and ConsumePurchase check it before doing anything.
     */
    private boolean billingClientReady = false;
    private BillingClient billingClient;
    /**
     * Activity that hosts the purchase screen opened by PurchaseProduct.
     */
    private Activity currentActivity;
    private IBillingCallback currentBillingCallback;

    /**
     * Must run before StartClientConnection and before every method that calls billingClient. The
     * listener fields are assigned during construction, so they are already set here even though
     * they are declared further down. Calling this again replaces the client, the activity and the
     * callback.
     */
    public void Initialize(Activity activity, IBillingCallback callback) {
        currentBillingCallback = callback;
        currentActivity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Returns at once; readiness is known only once onBillingSetupFinished or
     * onBillingServiceDisconnected fires.
     */
    public void StartClientConnection() {
        billingClient.startConnection(billingClientStateListener);
    }

    public void EndClientConnection() {
        billingClient.endConnection();
    }

    /**
     * Looks up every given product ID as both an in-app product and a subscription. The cache is
     * updated and OnSkuDetailsResponse is called once, after both answers have arrived.
     */
    public void GetAvailableProducts(@NonNull PurchaseData[] data) {
        // Without a connection no query is sent, and BILLING_UNAVAILABLE is reported at once.
        if (!billingClientReady) {
            if (currentBillingCallback != null)
                currentBillingCallback.OnSkuDetailsResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            return;
        }

        // A single listener instance serves both queries, so its fields carry state across the two
        // answers. For example, if the in-app query returns OK with one product and the
        // subscription query returns an error code, the cache still gets the in-app product but
        // the callback receives the error code.
        ProductDetailsResponseListener response = new ProductDetailsResponseListener() {
            // Keeps the last non-OK code seen and stays OK when both queries succeed.
            private int resultResponse = BillingClient.BillingResponseCode.OK;
            private List<ProductDetails> allProductDetails = new ArrayList<>();
            private int queries = 2; // there are 2 queries

            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
                // A query can answer with a null or empty list, for instance when none of the IDs
                // exist under that product type.
                if (list != null && !list.isEmpty())
                    allProductDetails.addAll(list);

                final int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK)
                    resultResponse = responseCode;

                // The answers may arrive in either order; only the second one reaches zero and
                // publishes the results.
                --queries;
                if (queries == 0) {
                    for (ProductDetails details : allProductDetails)
                        productDetailsMap.put(details.getProductId(), details);

                    if (currentBillingCallback != null)
                        currentBillingCallback.OnSkuDetailsResponse(resultResponse);
                }
            }
        };

        // An empty array sends no query and reports OK straight away.
        if (data.length == 0) {
            if (currentBillingCallback != null) {
                currentBillingCallback.OnSkuDetailsResponse(BillingClient.BillingResponseCode.OK);
                return;
            }
        }

        List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();


        // Each ID goes into both lists, so a product is found whichever type it is registered as.
        // With three IDs, each request carries three products.
        for (int i = 0; i < data.length; i++) {
            PurchaseData pd = data[i];
            inappProducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(pd.ProductName)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            subsProducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(pd.ProductName)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParamsInapp = QueryProductDetailsParams.newBuilder().setProductList(inappProducts).build();
        QueryProductDetailsParams queryProductDetailsParamsSubs = QueryProductDetailsParams.newBuilder().setProductList(subsProducts).build();

        // Both queries are started back to back and answer independently into the shared listener.
        billingClient.queryProductDetailsAsync(queryProductDetailsParamsInapp, response);
        billingClient.queryProductDetailsAsync(queryProductDetailsParamsSubs, response);
    }

    /**
     * Asks for the owned in-app products and subscriptions in two separate calls. Every purchase
     * from an OK answer is passed to OnPurchaseUpdate as JSON, so a caller may receive the same
     * purchase again after earlier updates.
     */
    public void QueryPurchases() {
        QueryPurchasesParams inproductTypeParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        billingClient.queryPurchasesAsync(inproductTypeParams, purchasesResponseListener);
        QueryPurchasesParams subsproductTypeParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
        billingClient.queryPurchasesAsync(subsproductTypeParams, purchasesResponseListener);
    }

    /**
     * Returns the display price of the product's one-time offer. It returns null when there is no
     * connection, when the ID is not cached yet, or when the product has no one-time offer, as
     * with subscriptions.
     */
    public String GetProductPrice(String productName) {
        if (!billingClientReady) return null;

        ProductDetails details = productDetailsMap.get(productName);
        if (details == null) {
            Log.e("Billing", "Missing product with id " + productName);
            return null;
        }

        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if (offer == null) {
            Log.e("Billing", "One time purchase offer missing for product " + productName);
            return null;
        }

        return offer.getFormattedPrice();
    }

    /**
     * Uses the same lookup as GetProductPrice but returns the price in micros, so a price of 1.99
     * gives 1990000. It returns 0 in every failure case.
     */
    public long GetGetProductPriceAmountMicros(String productName) {
        if (!billingClientReady) return 0;

        ProductDetails details = productDetailsMap.get(productName);
        if (details == null) {
            Log.e("Billing", "Missing product with id " + productName);
            return 0;
        }

        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if (offer == null) {
            Log.e("Billing", "One time purchase offer missing for product " + productName);
            return 0;
        }

        return offer.getPriceAmountMicros();
    }

    /**
     * Opens the purchase screen for a cached product. The outcome is not returned here; it arrives
     * later in purchasesUpdatedListener.
     */
    public void PurchaseProduct(String productName) {
        if (!billingClientReady) return;
        ProductDetails details = productDetailsMap.get(productName);
        if (details == null) {
            Log.e("Billing", "Missing product with id " + productName);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        products.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build());
        BillingFlowParams parameters =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(products)
                        .build();
        billingClient.launchBillingFlow(currentActivity, parameters);
    }

    /**
     * Consumes the purchase with this token. On success the same token comes back through
     * OnPurchaseConsume.
     */
    public void ConsumePurchase(String token) {
        if (!billingClientReady) return;
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    //LISTENERS

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            final int responseCode = billingResult.getResponseCode();
            // Only OK counts as ready; any other setup code is passed to OnClientDisconnected
            // instead.
            billingClientReady = responseCode == BillingClient.BillingResponseCode.OK;
            if (currentBillingCallback != null) {
                if (billingClientReady) {
                    currentBillingCallback.OnClientConnected();
                } else {
                    currentBillingCallback.OnClientDisconnected(responseCode);
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // After this a new StartClientConnection call is needed before the gated methods work
            // again.
            billingClientReady = false;
            if (currentBillingCallback != null)
                currentBillingCallback.OnClientDisconnected(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }
    };

    /**
     * Receives the results of launchBillingFlow. A null list or a non-OK code is dropped without
     * telling the callback.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchaseList) -> {
        if (purchaseList == null)
            return;
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
            for (Purchase purchase : purchaseList)
                ValidatePurchase(purchase);
    };

    private final PurchasesResponseListener
            purchasesResponseListener =
            (billingResult, purchases) -> {
                final int responseCode = billingResult.getResponseCode();
                // A non-OK answer is dropped without a callback.
                if (responseCode == BillingClient.BillingResponseCode.OK)
                    for (Purchase purchase : purchases)
                        ValidatePurchase(purchase);
            };

    /**
     * The second parameter is the purchase token that was consumed.
     */
    private final ConsumeResponseListener consumeResponseListener = (billingResult, s) -> {
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && currentBillingCallback != null)
            currentBillingCallback.OnPurchaseConsume(s);
    };


    // OTHER
    private void ValidatePurchase(Purchase purchase) {
     /*
      No validation happens here; the purchase JSON is handed to the callback as is.
      */
        if(currentBillingCallback != null)
            currentBillingCallback.OnPurchaseUpdate(purchase.getOriginalJson());
    }
}
