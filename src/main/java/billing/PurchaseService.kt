package billing

import app.billing4.PurchaseItem
import app.billing5.BillingResponseCode
import app.billing5.BillingUser
import app.reactive2.Observable
import async.CoverLoader
import async.PendingResult
import ui.HostActivity
import java.util.ArrayList

/**
 * Billing surface returned by BillingManagerProvider whichever backend it picks; state and items
 * are Observables so callers react to later changes.
 */
interface PurchaseService {
    fun purchaseItems(): Observable<HashMap<String?, PurchaseItem>?>?
    fun responseCode(): BillingResponseCode?
    val isServiceConnected: Boolean
    fun launchPurchase(hostActivity: HostActivity?, productId: String?): PendingResult?
    fun queryItems(items: ArrayList<*>?)
    fun premiumItem(): Observable<PurchaseItem?>?
    fun setUser(billingUser: BillingUser?)
    val premiumPriceCoverLoader: CoverLoader<PurchaseItem?>?
    fun connect()
    fun disconnect()
    fun purchaseState(): Observable<Boolean?>?
    fun premiumState(): Observable<Boolean?>?
}
