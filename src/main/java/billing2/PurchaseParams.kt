/*
 * Turns product details into Play Billing flow parameters for launching a purchase. The sealed
 * base declares buildParams, and its one subtype here, InAppPurchase, wraps the given details in a
 * one-element list. It then runs consistency checks over that list and builds the parameters from
 * the first entry.
 */
package billing2

import android.text.TextUtils
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.BillingFlowParams

/**
 * The sku constructor argument is passed up to the base but not stored there, so only the
 * data-class property keeps it.
 */
internal sealed class PurchaseParams(sku: String) {

    data class InAppPurchase(val sku: String) : PurchaseParams(sku) {

        // Validates the single SKU and fills in the flow parameters field by field
        override fun buildParams(skuDetails: SkuDetails): BillingFlowParams {
            val detailsList = ArrayList<SkuDetails?>()
            detailsList.add(skuDetails)
            val hasDetails = !detailsList.isEmpty()
            if (!hasDetails) {
                throw IllegalArgumentException("Details of the products must be provided.")
            }
            if (!hasDetails) {
                throw NullPointerException()
            }
            if (detailsList.contains(null)) {
                throw IllegalArgumentException("SKU cannot be null.")
            }
            // The type and package checks run only for more than one entry. Any pair in which
            // either side is "play_pass_subs" is exempt from both checks.
            if (detailsList.size > 1) {
                val firstDetails = detailsList[0] as SkuDetails
                val type = firstDetails.getType()
                val size = detailsList.size
                for (i in 0 until size) {
                    val details = detailsList[i] as SkuDetails
                    if (type != "play_pass_subs" && details.getType() != "play_pass_subs" && type != details.getType()) {
                        throw IllegalArgumentException("SKUs should have the same type.")
                    }
                }
                // The package name is read from the details' raw JSON, and optString yields an
                // empty string when the key is absent.
                val packageName = firstDetails.json.optString("packageName")
                val size1 = detailsList.size
                for (i in 0 until size1) {
                    val details = detailsList[i] as SkuDetails
                    if (type != "play_pass_subs" && details.getType() != "play_pass_subs"
                            && packageName != details.json.optString("packageName")) {
                        throw IllegalArgumentException("All SKUs must have the same package name.")
                    }
                }
            }
            // TextUtils.isEmpty returns true for null, so here oldSkuGiven evaluates to 0 and
            // externalIdGiven to false.
            val oldSkuGiven = if (TextUtils.isEmpty(null) && TextUtils.isEmpty(null)) 0 else 1
            val externalIdGiven = !TextUtils.isEmpty(null)
            if (oldSkuGiven != 0 && externalIdGiven) {
                throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
            }
            // Only the first details entry reaches the builder.
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(detailsList[0] as SkuDetails).build()
            return flowParams
        }
    }

    /**
     * Each subtype decides how the given SkuDetails become flow parameters.
     */
    abstract  fun buildParams(skuDetails: SkuDetails): BillingFlowParams
}
