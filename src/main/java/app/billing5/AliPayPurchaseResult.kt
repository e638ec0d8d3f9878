package app.billing5

/**
 * Class that consists of the AliPay response code and the purchases.
 */
data class AliPayPurchaseResult(
        val responseCode: String,
        val purchases: List<BillingPurchase>
)
