/*
 * Common view of a purchasable product: its id, price, currency code and type.
 */
package app.billing5

interface BillingSkuDetails {
    val sku: String
    val priceCurrencyCode: String
    val price: String
    val type: String
}
