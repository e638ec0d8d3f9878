/*
 * Stand-in for the Play billing library's BillingFlowParams (com.android.billingclient.api): the
 * product whose purchase flow is launched.
 */
package com.android.billingclient.api;

/**
 * Holds only the product; the library's builder also takes account and subscription-update
 * options.
 */
public final class BillingFlowParams {
    final SkuDetails skuDetails;

    BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            return new BillingFlowParams(skuDetails);
        }
    }
}
