package billing2

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

internal class BillingStateListener(private val viewModel: PurchaseHandler) : z2.d_2 {

    override fun a(billingResult: BillingResult) {
        // Purchases are queried only after an OK response; any other response code publishes false
        // instead.
        if (billingResult.a == BillingResponseCode.OK) {
            viewModel.connectedSubject.onNext(true)
            viewModel.queryPurchases()
        }
        else {
            viewModel.connectedSubject.onNext(false)
        }
    }

    override fun b() {
        viewModel.connectedSubject.onNext(false)
    }
}
