/*
 * Resumes a waiting coroutine with whether billing setup succeeded, then ends the client's
 * connection, which makes it a one-shot availability probe.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PurchaseUpdateListener(
    private val continuation: Continuation<Boolean>, private val client: BillingClient,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        continuation.resume(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        client.endConnection()
    }

    override fun onBillingServiceDisconnected() {
        // If the continuation was already resumed, resume throws IllegalStateException. It is
        // swallowed here so the connection still ends.
        try {
            continuation.resume(false)
        } catch (e: IllegalStateException) {
            // the continuation was already resumed
        }

        client.endConnection()
    }
}
