/*
 * Handles a promo code typed into a dialog. It clears any shown error, refuses codes already
 * redeemed on this device, then claims the code through the voucher manager. A random id per code
 * is kept in shared preferences, so repeated claims of one code send the same id. On a valid claim
 * with products, the code is marked used, the dialog closes and the mapped skus are processed and
 * completed as purchases. Otherwise an error is shown on the view.
 */
package app.billing3

import android.app.Dialog
import android.content.Context
import android.view.View
import voucher.VoucherClaimer.ClaimStatus
import java.util.UUID

class PromoCodeHandler(
    private val manager: StoreManager,
    private val context: Context
) : StoreManager.PromoCodeCallback {

    override fun onPromoCodeEntered(inputCode: String, view: View, dialog: Dialog) {
        manager.showVoucherError(context, view, null)
        // The key is built per code, so ABC gives promoCode_usedABC. It is set only after a valid
        // claim with a non-empty list.
        val promoCodeUsedKey = "promoCode_used$inputCode"
        val hasUsedPromoCode = manager.sharedPreferences.prefs().getBoolean(promoCodeUsedKey, false)

        if (hasUsedPromoCode) {
            if (dialog.isShowing) {
                manager.showVoucherError(context, view, ClaimStatus.Invalid)
            }
            return
        }

        // The id is stored under the raw code itself, so a retry of the same code reuses it.
        var userUuid = manager.sharedPreferences.prefs().getString(inputCode, null)
        if (userUuid == null) {
            userUuid = UUID.randomUUID().toString()
        }
        manager.sharedPreferences.prefs().edit().putString(inputCode, userUuid).apply()

        // The code goes in the slot that the claim sends as its promo code, the id as its hardware id.
        manager.voucherManager.claimPromoCode(null, inputCode, null, userUuid) { claimStatus, psiList, _ ->
            if (claimStatus == ClaimStatus.Valid) {
                if (psiList != null && psiList.isNotEmpty()) {
                    // The code is marked used before mapping, so a valid claim whose list maps to
                    // no skus still blocks later tries.
                    manager.sharedPreferences.prefs().edit().putBoolean(promoCodeUsedKey, true).apply()

                    val targetPurchases = StoreManager.mapPsiToSkus(context, psiList)
                    if (targetPurchases.isNotEmpty()) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        manager.processPurchases(targetPurchases)
                        manager.onPurchaseComplete(context, targetPurchases, false, null, null)
                    } else {
                        manager.showVoucherError(context, view, ClaimStatus.Invalid)
                    }
                } else {
                    manager.showVoucherError(context, view, ClaimStatus.Invalid)
                }
            } else if (dialog.isShowing) {
                manager.showVoucherError(context, view, claimStatus)
            }
        }
    }
}
