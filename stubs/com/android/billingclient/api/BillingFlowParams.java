// Stand-in for the Play Billing library: see README.
package com.android.billingclient.api;

import java.util.List;

/**
 * build returns the builder itself, so setters called after build still change it, unlike the
 * library, whose build makes a separate object.
 */
public class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends BillingFlowParams {
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build() {
            return this;
        }
    }

    public static class ProductDetailsParams {
        ProductDetails productDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends ProductDetailsParams {
            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return this;
            }
        }
    }
}
