/*
 * Pairs a response code with product details; the no-arg form defaults to ERROR with an empty
 * list.
 */
package app.billing5

data class RenreriaSkuDetailsResult(
        val responseCode: BillingResponseCode,
        val skuDetails: List<BillingSkuDetails>
) {
    constructor(): this(
            BillingResponseCode.ERROR,
            emptyList()
    )
}
