// Stand-in for the Play Billing library: see README.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * build returns the builder itself, unlike the library.
     */
    public static final class Builder extends QueryPurchasesParams {
        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return this;
        }
    }
}
