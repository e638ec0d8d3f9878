/*
 * Stand-in for the Play billing library's SkuDetailsParams (com.android.billingclient.api): which
 * products of which type to look up.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The library exposes these through getSkuType and getSkusList, but here the fields are only
 * package-visible.
 */
public final class SkuDetailsParams {
    final String skuType;
    final List<String> skus;

    SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skus;

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public SkuDetailsParams build() {
            if (skuType == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            if (skus == null) {
                throw new IllegalArgumentException("SKU list must be set");
            }
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
