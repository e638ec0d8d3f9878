/*
 * Common view of a purchase for the billing code: its product id, token and status.
 */
package app.billing5

interface BillingPurchase {
    val sku: String
    val purchaseToken: String
    val status: Int
}
