// Stand-in for the Play Billing library: see README.
package com.android.billingclient.api;

import java.util.LinkedHashMap;
import java.util.Map;

// The products on sale and the purchases owned. It answers unpaid: only a test's own call to
// setPaying makes a purchase go through.
public final class BillingStore {
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>(); // by purchase token
    static boolean paying;

    private BillingStore() {
    }

    public static void addProduct(String productId, String productType, String formattedPrice, long priceAmountMicros) {
        products.put(productId, new ProductDetails(productId, productType, formattedPrice, priceAmountMicros));
    }

    /** For tests alone. */
    public static void setPaying(boolean pays) {
        paying = pays;
    }

    public static void clear() {
        products.clear();
        owned.clear();
        paying = false;
    }
}
