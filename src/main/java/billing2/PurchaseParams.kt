package billing2

import android.text.TextUtils
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.internal.play_billing.zzai

/**
 * The sku argument is not stored by the base class; each subclass keeps its own copy.
 */
internal sealed class PurchaseParams(sku: String) {

    data class InAppPurchase(val sku: String) : PurchaseParams(sku) {

        // Validates the single SKU and fills in the flow parameters field by field
        override fun buildParams(skuDetails: SkuDetails): z2.e_2 {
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
            // Several SKUs must share one type and one package name; a play_pass_subs entry on
            // either side of a comparison is exempt from both rules.
            if (detailsList.size > 1) {
                val firstDetails = detailsList[0] as SkuDetails
                val type = firstDetails.a()
                val size = detailsList.size
                for (i in 0 until size) {
                    val details = detailsList[i] as SkuDetails
                    if (type != "play_pass_subs" && details.a() != "play_pass_subs" && type != details.a()) {
                        throw IllegalArgumentException("SKUs should have the same type.")
                    }
                }
                val packageName = firstDetails.b.optString("packageName")
                val size1 = detailsList.size
                for (i in 0 until size1) {
                    val details = detailsList[i] as SkuDetails
                    if (type != "play_pass_subs" && details.a() != "play_pass_subs"
                            && packageName != details.b.optString("packageName")) {
                        throw IllegalArgumentException("All SKUs must have the same package name.")
                    }
                }
            }
            val flowParams = z2.e_2()
            // True only when the first SKU's details carry a non-empty packageName.
            flowParams.a = hasDetails && !(detailsList[0] as SkuDetails).b.optString("packageName").isEmpty()
            flowParams.b = null
            flowParams.c = null
            // Nothing is passed for the old SKU or the external id, so oldSkuGiven is 0 and
            // externalIdGiven is false; the check rejects only supplying both.
            val oldSkuGiven = if (TextUtils.isEmpty(null) && TextUtils.isEmpty(null)) 0 else 1
            val externalIdGiven = !TextUtils.isEmpty(null)
            if (oldSkuGiven != 0 && externalIdGiven) {
                throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
            }
            // Every subscription-update field is left null or zero.
            val subscriptionParams = z2.e_2.b_2()
            subscriptionParams.a = null
            subscriptionParams.c = 0
            subscriptionParams.b = null
            flowParams.d = subscriptionParams
            // Copies the list, so later changes to detailsList do not reach the flow params.
            flowParams.f = ArrayList(detailsList)
            flowParams.g = false
            flowParams.e = zzai.zzk()
            return flowParams
        }
    }

    abstract  fun buildParams(skuDetails: SkuDetails): z2.e_2
}
