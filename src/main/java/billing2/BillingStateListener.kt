/*
 * Relays Play Billing connection state to a PurchaseHandler through its connectedSubject. A
 * successful setup emits true and then triggers a purchase query. A failed setup or a disconnect
 * emits false.
 */
package billing2

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

internal class BillingStateListener(private val viewModel: PurchaseHandler) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            viewModel.connectedSubject.onNext(true)
            // Purchases are queried only after an OK setup, and the connected flag is emitted
            // before the query starts.
            viewModel.queryPurchases()
        }
        else {
            viewModel.connectedSubject.onNext(false)
        }
    }

    override fun onBillingServiceDisconnected() {
        viewModel.connectedSubject.onNext(false)
    }
}
