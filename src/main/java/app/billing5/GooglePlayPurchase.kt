/*
 * Adapts a Play billing Purchase to BillingPurchase by reading its product id, token and payload
 * from the purchase JSON once, at construction. Equality and hashing use only the wrapped purchase
 * and the status, since the other fields are derived from the purchase.
 */
package app.billing5

import com.android.billingclient.api.Purchase

class GooglePlayPurchase(
        val purchase: Purchase,

        override val status: Int
) : BillingPurchase {

    override val sku: String

    override val purchaseToken: String

    val developerPayload: String

    init {
        // Read the SKUs from the purchase JSON; the first one is used.
        val skuList = ArrayList<String>()
        // When both keys are present, "productIds" is used and "productId" is ignored; optString
        // turns a missing array entry into an empty string.
        if (purchase.json.has("productIds")) {
            purchase.json.optJSONArray("productIds")?.let {
                for (i in 0 until it.length()) {
                    skuList.add(it.optString(i))
                }
            }
        } else if (purchase.json.has("productId")) {
            skuList.add(purchase.json.optString("productId"))
        }
        // If neither key yields an entry, first() throws NoSuchElementException and construction
        // fails.
        sku = skuList.first()
        // Uses "token" when present, otherwise "purchaseToken", otherwise an empty string.
        purchaseToken = purchase.json.optString("token", purchase.json.optString("purchaseToken"))
        developerPayload = purchase.json.optString("developerPayload")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GooglePlayPurchase) return false

        if (purchase != other.purchase) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        var result = purchase.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return GooglePlayPurchase::class.java.simpleName + "{" +
                "sku=" + sku + ", " +
                "status=" + status + ", " +
                "purchaseToken=" + purchaseToken + ", " +
                "developerPayload=" + developerPayload +
                "}"
    }

}
