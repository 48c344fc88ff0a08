// Stand-in for the Play Billing library: see README.
package com.android.billingclient.api;

import java.util.UUID;

public final class Purchase {
    final String productType;
    /**
     * A random token, unlike the library's Play-issued one.
     */
    final String purchaseToken = UUID.randomUUID().toString();
    private final String originalJson;

    Purchase(ProductDetails details) {
        productType = details.productType;
        originalJson = "{\"productId\":\"" + details.productId + "\",\"purchaseToken\":\"" + purchaseToken + "\"}";
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
