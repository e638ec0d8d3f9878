/*
 * Adapts a Play SkuDetails to BillingSkuDetails, copying its id, price and currency code from its
 * JSON when constructed; equality and hashing defer to the wrapped object.
 */
package app.billing5

import com.android.billingclient.api.SkuDetails

class GooglePlaySkuDetails(val skuDetails: SkuDetails) : BillingSkuDetails {

    /**
     * Each optString call yields an empty string if the JSON lacks that key.
     */
    override val sku = skuDetails.json.optString("productId")
    override val type = skuDetails.getType()
    override val price = skuDetails.json.optString("price")
    override val priceCurrencyCode = skuDetails.json.optString("price_currency_code")

    override fun toString(): String {
        return "GooglePlaySkuDetailsWrapper(skuDetails=$skuDetails)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GooglePlaySkuDetails) return false

        if (skuDetails != other.skuDetails) return false

        return true
    }

    override fun hashCode(): Int {
        return skuDetails.hashCode()
    }
}
