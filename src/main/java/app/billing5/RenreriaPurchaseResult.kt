/*
 * Pairs a response code with purchases; the no-arg form defaults to ERROR with no purchases.
 */
package app.billing5

data class RenreriaPurchaseResult(
        val responseCode: BillingResponseCode,
        val purchases: List<BillingPurchase>
) {
    constructor(): this(
            BillingResponseCode.ERROR,
            emptyList()
    )
}
