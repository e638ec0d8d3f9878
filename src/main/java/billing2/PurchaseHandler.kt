/*
 * Implements PurchaseService over a Google Play BillingClient, which the factory creates with this
 * object as its PurchasesUpdatedListener. connectedSubject, a BehaviorSubject that starts false,
 * gates the work: awaitConnection() passes only true values, and refresh, purchase and
 * querySkuDetails wait for one before running. Purchases reported by onPurchasesUpdated go through
 * processPurchases, which acknowledges the unacknowledged ones one at a time and hands both groups
 * to PurchaseQueryHandler; PurchaseStateConsumer then receives the merged result. flowResults ties
 * each launched billing flow to the next response code the listener reports, and currentState()
 * derives the state from retryCount.
 */
package billing2

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import app.billing2.PurchaseManager
import app.billing3.ErrorLogConsumer
import billing.BillingManagerProvider
import billing.PurchaseService
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import app.billing5.AliPayPurchaseResult
import app.billing5.BillingPurchase
import app.billing5.BillingResponseCode
import app.billing5.BillingUser
import app.billing5.GooglePlaySkuDetails
import app.billing5.RenreriaPurchaseResult
import app.billing5.RenreriaSkuDetailsResult

/**
 * Passes itself to the factory during construction, so client callbacks land in this instance's
 * onPurchasesUpdated.
 */
class PurchaseHandler(factory: BillingManagerProvider.ClientFactory, @JvmField val billingApi: PurchaseManager) : PurchasesUpdatedListener, PurchaseService {

    init {
        LinkedHashSet<Any>()
    }

    @JvmField val client: BillingClient = factory.createClient(this)
    /**
     * Holds the latest connection flag; new subscribers get the current value at once, which lets
     * awaitConnection() proceed immediately when already connected.
     */
    @JvmField val connectedSubject: BehaviorSubject<Boolean>

    init {
        val defaultValue: Boolean? = false
        if (defaultValue == null) {
            throw NullPointerException("defaultValue is null")
        }
        val subject = BehaviorSubject.createDefault(defaultValue)
        connectedSubject = subject
    }

    val connectedObservable: Observable<Boolean> = connectedSubject.hide()
    @JvmField val userSubject = PublishSubject.create<RenreriaPurchaseResult>()
    val userObservable: Observable<RenreriaPurchaseResult> = userSubject.hide()

    init {
        PublishSubject.create<Any>().hide()
    }

    /**
     * A BehaviorSubject so that purchase() can read the last SKU list through value; before the
     * first list it is null and purchase() queries the details itself.
     */
    @JvmField val statusSubject = BehaviorSubject.create<RenreriaSkuDetailsResult>()
    val statusObservable: Observable<RenreriaSkuDetailsResult> = statusSubject.hide()
    @JvmField val purchaseSubject = PublishSubject.create<AliPayPurchaseResult>()
    val purchaseObservable: Observable<AliPayPurchaseResult> = purchaseSubject.hide()
    val resultSubject = PublishSubject.create<RenreriaPurchaseResult>()
    val resultObservable: Observable<RenreriaPurchaseResult> = resultSubject.hide()
    /** The response codes of the purchase flows' outcomes, as onPurchasesUpdated reports them. */
    private val flowResults = PublishSubject.create<Int>()
    /**
     * Starts at -1, which currentState() maps to DISCONNECTED.
     */
    @JvmField var retryCount = -1
    var billingUser: BillingUser? by PurchaseStateDelegate(this)
    /**
     * Replaced by an empty list under lock in clearAndProcessPurchases.
     */
    @JvmField var purchases: List<BillingPurchase> = emptyList()
    @JvmField var lock = ReentrantLock()
    /**
     * Set by queryPurchases(); while it is true, the product relay from connect() drops every
     * value.
     */
    @JvmField val restoring = AtomicBoolean(false)
    val disposables = CompositeDisposable()

    override fun refresh() {
        // Waits on the single scheduler for the first true connection flag, then hands it to
        // ResultConsumer; the subscription is kept in disposables.
        disposables.add(awaitConnection().subscribeOn(Schedulers.single()).firstElement().subscribe(ResultConsumer(this, 0), ErrorConsumer(this, 0)))
    }

    override fun userUpdates(): Observable<RenreriaPurchaseResult> {
        return userObservable
    }

    override fun connect() {
        // Products are filtered out while restoring is set; values are delivered on io threads.
        disposables.add(billingApi.productsObservable.subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).filter { !restoring.get() }.subscribe(PurchaseStateConsumer(this, 0), ErrorLogConsumer(1)))
        disposables.add(billingApi.verifierObservable.subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe(ResultConsumer(this, 2), ErrorLogConsumer(1)))
        // BillingStateListener handles the connection outcome; connect() doesn't wait for it.
        client.startConnection(BillingStateListener(this))
    }

    /**
     * Same result as currentState().
     */
    fun getResponseCode(): BillingResponseCode = currentState()

    /**
     * For example, retryCount 0 gives OK, 1 gives USER_CANCELED, the initial -1 gives
     * DISCONNECTED, and 7 falls to ERROR.
     */
    override fun currentState(): BillingResponseCode {
        // Maps the last billing client response code to a connection state
        return when (retryCount) {
            -3, -1, 2 -> BillingResponseCode.DISCONNECTED
            0 -> BillingResponseCode.OK
            1 -> BillingResponseCode.USER_CANCELED
            else -> BillingResponseCode.ERROR
        }
    }

    override fun skuListUpdates(): Observable<RenreriaSkuDetailsResult> {
        return statusObservable
    }

    @SuppressLint("SwitchIntDef")
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // Only response code 0 processes the list; a null list is processed as empty.
        if (billingResult.responseCode == 0) {
            processPurchases(list)
        }
        // Published for every code, including 0, so a waiting launchFlow completes whether or not
        // the flow succeeded.
        flowResults.onNext(billingResult.responseCode)
    }

    override fun connectedUpdates(): Observable<Boolean> {
        return connectedObservable
    }

    override fun purchase(activity: AppCompatActivity, skuId: String): Single<BillingResponseCode> {
        val request = PurchaseParams.InAppPurchase(skuId)
        val sku = request.sku
        // value is null before any SKU list has been emitted, which sends the lookup to the query
        // branch.
        val skuList = statusSubject.value
        // A cached entry matches only with the same sku and the type inapp; otherwise item is
        // null.
        val item = skuList?.skuDetails?.firstOrNull { it.sku == sku && it.type == "inapp" }
        val source: Maybe<SkuDetails>
        // Cached GooglePlaySkuDetails avoid a new query. Anything else queries in-app details for
        // this one SKU.
        if (item is GooglePlaySkuDetails) {
            val details = item.skuDetails
            if (details == null) {
                throw NullPointerException("item is null")
            }
            source = Maybe.just(details)
        } else {
            val builder = SkuDetailsParams.newBuilder()
            builder.setType("inapp")
            builder.setSkusList(ArrayList(listOf(sku)))
            val params = builder.build()
            // The first details answered are emitted; none completes the source empty.
            source = Maybe.create<SkuDetails> { emitter ->
                client.querySkuDetailsAsync(params) { _, list -> if (list.isNullOrEmpty()) emitter.onComplete() else emitter.onSuccess(list[0]) }
            }
        }
        val scheduler = Schedulers.single()
        if (scheduler == null) {
            throw NullPointerException("scheduler is null")
        }
        val subscribed = source.subscribeOn(scheduler)
        // The details source is subscribed only after the first true connection flag, through
        // flatMap.
        val connected = awaitConnection().firstElement()
        val delayed = connected.flatMap { subscribed }
        // Moves to the main thread so that the billing flow is launched from it.
        val observed = delayed.observeOn(AndroidSchedulers.mainThread())
        // Runs only when details were found; an empty Maybe skips the launch and becomes ERROR
        // below.
        val launched = observed.flatMapSingleElement { details -> launchFlow(request, activity, details) }
        // Errors, and a sku without details, are turned into the ERROR response code.
        return launched.toSingle(BillingResponseCode.ERROR).onErrorReturnItem(BillingResponseCode.ERROR)
    }

    override fun updateBillingUser(user: BillingUser?) {
        billingUser = user
    }

    @Suppress("UNCHECKED_CAST")
    override fun purchaseUpdates(): Observable<AliPayPurchaseResult> {
        return purchaseObservable
    }

    override fun resultUpdates(): Observable<RenreriaPurchaseResult> {
        return resultObservable
    }

    override fun querySkuDetails(skus: ArrayList<String>) {
        val builder = SkuDetailsParams.newBuilder()
        // The SKU list is copied, so later changes to the caller's list don't reach params.
        builder.setSkusList(ArrayList(skus))
        builder.setType("inapp")
        val params = builder.build()
        val disposables = disposables
        val subscribed = Single.create(ParamsResultHandler(this, params)).subscribeOn(Schedulers.single())
        // Subscription to the query is delayed until awaitConnection() emits its first true value.
        val delayed = subscribed.delaySubscription(awaitConnection())
        // Success goes to EventConsumer and errors go to ResultConsumer(this, 1); the observer is
        // added to disposables after subscribing.
        val observer = ConsumerSingleObserver(EventConsumer(this, 0), ResultConsumer(this, 1))
        delayed.subscribe(observer)
        disposables.add(observer)
    }

    fun clearAndProcessPurchases(list: List<Purchase>?) {
        lock.withLock {
            // Only the reset runs under the lock; processPurchases runs after the lock is
            // released.
            purchases = emptyList()
        }
        processPurchases(list)
    }

    fun processPurchases(list: List<Purchase>?) {
        // Split purchases by acknowledgement; a missing flag counts as acknowledged
        val (acknowledged, unacknowledged) = list?.partition { it.json.optBoolean("acknowledged", true) }
            ?: Pair(emptyList(), emptyList())
        val disposables = disposables
        if (unacknowledged == null) {
            throw NullPointerException("source is null")
        }
        val source = Observable.fromIterable(unacknowledged).subscribeOn(Schedulers.single())
        // concatMapMaybe acknowledges one purchase at a time in list order, and purchases whose
        // acknowledgement fails complete empty and are left out; for example, three unacknowledged
        // purchases with one failure collect into a list of two.
        val concatenated = source.concatMapMaybe { purchase -> acknowledge(purchase) }
        val collected = concatenated.toList()
        // PurchaseQueryHandler receives that list together with the acknowledged group; a null
        // input list still produces a result from two empty lists.
        val single = collected.flatMap(PurchaseQueryHandler(this, acknowledged))
        // The merged result goes to PurchaseStateConsumer, which publishes it to userSubject.
        val observer = ConsumerSingleObserver<RenreriaPurchaseResult>(PurchaseStateConsumer(this, 0), ErrorConsumer(this, 1))
        single.subscribe(observer)
        disposables.add(observer)
    }

    fun queryPurchases() {
        val builder = QueryPurchasesParams.newBuilder()
        builder.setProductType("inapp")
        val params = builder.build()
        // Set before the query starts, so product updates arriving meanwhile are dropped by the
        // relay from connect().
        restoring.set(true)
        val collected = ArrayList<Any>()
        // The empty collected list is handed to PurchaseQueryHandler along with this instance.
        client.queryPurchasesAsync(params, PurchaseQueryHandler(collected, this, 0))
    }

    fun awaitConnection(): Observable<Boolean> {
        // The stream never completes on its own, so callers take firstElement() or use it to delay
        // a subscription.
        val filtered = connectedObservable.filter { it }
        val unit = TimeUnit.MILLISECONDS
        val scheduler = Schedulers.computation()
        if (unit == null) {
            throw NullPointerException("timeUnit is null")
        }
        if (scheduler == null) {
            throw NullPointerException("scheduler is null")
        }
        return filtered
    }

    /**
     * Purchases in any state other than 4 (pending) are acknowledged before being emitted; a
     * failed acknowledgement completes empty. The token key wins over purchaseToken.
     */
    private fun acknowledge(purchase: Purchase): Maybe<Purchase> =
        Maybe.create(app.billing.PurchaseHandler(purchase, this)).cast(Purchase::class.java)

    /**
     * Launches the purchase flow for the fetched details. The launch answers OK once the flow has
     * started; its outcome is the next one that onPurchasesUpdated reports (whose purchases unlock
     * through processPurchases). A launch that fails answers with its own code.
     */
    private fun launchFlow(request: PurchaseParams, activity: AppCompatActivity, details: SkuDetails): Single<BillingResponseCode> =
        flowResults.mergeWith(Observable.fromCallable { client.launchBillingFlow(activity, request.buildParams(details)).responseCode }
            .filter { it != BillingClient.BillingResponseCode.OK })
            .firstOrError()
            .map {
                // Codes from launchBillingFlow arrive here only when they aren't OK, while codes
                // from flowResults arrive as reported; for example, 1 becomes USER_CANCELED and 7
                // becomes ERROR.
                when (it) {
                    BillingClient.BillingResponseCode.OK -> BillingResponseCode.OK
                    BillingClient.BillingResponseCode.USER_CANCELED -> BillingResponseCode.USER_CANCELED
                    else -> BillingResponseCode.ERROR
                }
            }

    /**
     * Unlike BillingService, this service reports that no authorization is needed.
     */
    override fun requiresAuthorization(): Boolean {
        return false
    }

    companion object {
        private val tag: String by lazy { PurchaseHandler::class.java.simpleName }
    }
}
