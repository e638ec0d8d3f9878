/*
 * Declares the contract that both backends returned by BillingManagerProvider fulfil. It covers
 * connection control and state, Rx streams of user, SKU, purchase and result updates, starting a
 * purchase from an activity, and an authorization check.
 */
package billing

import androidx.appcompat.app.AppCompatActivity
import app.billing5.AliPayPurchaseResult
import app.billing5.BillingResponseCode
import app.billing5.BillingUser
import app.billing5.RenreriaPurchaseResult
import app.billing5.RenreriaSkuDetailsResult
import io.reactivex.Observable
import io.reactivex.Single
import java.util.ArrayList

interface PurchaseService {
    fun refresh()
    fun userUpdates(): Observable<RenreriaPurchaseResult>
    fun connect()
    fun currentState(): BillingResponseCode
    fun skuListUpdates(): Observable<RenreriaSkuDetailsResult>
    fun connectedUpdates(): Observable<Boolean>
    /**
     * Starts buying one SKU from the given activity, and the Single emits one response code.
     */
    fun purchase(activity: AppCompatActivity, skuId: String): Single<BillingResponseCode>
    fun updateBillingUser(user: BillingUser?)
    fun purchaseUpdates(): Observable<AliPayPurchaseResult>
    fun resultUpdates(): Observable<RenreriaPurchaseResult>
    fun querySkuDetails(skus: ArrayList<String>)
    fun requiresAuthorization(): Boolean
}
