/*
 * Picks the purchase backend at runtime. It probes whether a billing client can connect, then
 * returns a BillingService if it cannot, or a PurchaseHandler built from a client factory and a
 * PurchaseManager if it can. The probe suspends until PurchaseUpdateListener resumes it, and that
 * listener ends the probe client's connection. The Authenticator and interceptors go to whichever
 * backend is chosen.
 */
package billing

import android.content.Context
import app.billing2.PurchaseManager
import billing2.PurchaseHandler
import billing2.BillingService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.coroutineScope
import okhttp3.Authenticator
import okhttp3.Interceptor
import kotlin.coroutines.suspendCoroutine

object BillingManagerProvider {

    val tag: String by lazy { BillingManagerProvider::class.java.simpleName }

    suspend fun get(
        context: Context,
        accessTokenProvider: Authenticator,
        vararg interceptors: Interceptor,
    ): PurchaseService = coroutineScope {
        val isBillingClientReady = isBillingClientReady(context)
        if (!isBillingClientReady) {
            // billing client is not available
            BillingService(
                context,
                accessTokenProvider,
                *interceptors,
            )
        } else {
            PurchaseHandler(
                ClientFactory(context),
                PurchaseManager(
                    context,
                    accessTokenProvider,
                    *interceptors,
                ),
            )
        }
    }

    /**
     * Builds a throwaway client with a no-op purchases listener. The coroutine resumes with true
     * only when setup reports OK, and with false on any other code or on disconnect.
     */
    private suspend fun isBillingClientReady(context: Context): Boolean =
        suspendCoroutine { continuation ->
            val billingClient = BillingClient
                .newBuilder(context)
                .setListener { _, _ -> }
                .build()

            billingClient.startConnection(PurchaseUpdateListener(continuation, billingClient))
        }

    /**
     * Each createClient call returns a new client wired to the given purchases listener.
     */
    class ClientFactory(private val context: Context) {
        fun createClient(purchaseUpdatedListener: PurchasesUpdatedListener): BillingClient =
            BillingClient
                .newBuilder(context)
                .setListener(purchaseUpdatedListener)
                .build()
    }
}
