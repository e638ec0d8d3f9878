/*
 * Implements PurchaseService on top of a PurchaseManager, relaying the manager's streams into its
 * own PublishSubjects, which callers see only through hidden Observables. After construction,
 * connect() must be called. It wires productsObservable to userUpdates, purchaseObservable to
 * skuListUpdates and verifierObservable to purchaseUpdates, then refreshes the manager and emits
 * true on connectedUpdates. connect() and the billingUser delegate both write connectionState: a
 * null user marks it UNAUTHORIZED and wipes local data, and any other user marks it OK. Because
 * the subjects don't replay, a subscriber that arrives after a value was emitted never receives
 * that value.
 */
package billing2

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.billing2.ClearDatabaseCallable
import app.billing2.ErrorAndResultConsumer
import app.billing2.PurchaseResultConsumer
import app.billing3.SkuErrorConsumer
import app.billing2.PurchaseManager
import billing.PurchaseService
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlin.jvm.internal.Ref
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import app.billing5.AliPayPurchaseResult
import app.billing5.BillingResponseCode
import app.billing5.BillingUser
import app.billing5.RenreriaPurchaseResult
import app.billing5.RenreriaSkuDetailsResult
import okhttp3.Authenticator
import okhttp3.Interceptor

/**
 * The interceptors vararg is spread unchanged into the PurchaseManager built below, together with
 * the authenticator.
 */
class BillingService(
    @JvmField val context: Context,
    authenticator: Authenticator,
    vararg interceptors: Interceptor
) : PurchaseService {

    /**
     * Emptied whenever billingUser is set to null, alongside the database wipe.
     */
    val cachedItems = ArrayList<Any>()

    init {
        LinkedHashSet<Any>()
    }

    @JvmField val billingApi = PurchaseManager(context, authenticator, *interceptors)
    val disposables = CompositeDisposable()
    /**
     * A PublishSubject, so the single true that connect() emits reaches only observers already
     * subscribed to connectedUpdates.
     */
    val authorizedSubject = PublishSubject.create<Boolean>()
    val authorizedObservable: Observable<Boolean> = authorizedSubject.hide()
    val userSubject = PublishSubject.create<RenreriaPurchaseResult>()
    val userObservable: Observable<RenreriaPurchaseResult> = userSubject.hide()

    init {
        PublishSubject.create<Any>().hide()
    }

    val accountSubject = PublishSubject.create<RenreriaSkuDetailsResult>()
    val accountObservable: Observable<RenreriaSkuDetailsResult> = accountSubject.hide()
    @JvmField val purchaseSubject = PublishSubject.create<AliPayPurchaseResult>()
    val purchaseObservable: Observable<AliPayPurchaseResult> = purchaseSubject.hide()
    val resultSubject = PublishSubject.create<RenreriaPurchaseResult>()
    val resultObservable: Observable<RenreriaPurchaseResult> = resultSubject.hide()
    val authorizationRequired = true
    /**
     * Stays DISCONNECTED until connect() runs or billingUser is assigned; currentState() returns
     * it directly.
     */
    var connectionState = BillingResponseCode.DISCONNECTED

    /**
     * afterChange runs on every assignment with no equality check, so setting null twice clears
     * the database and cachedItems twice.
     */
    var billingUser: BillingUser? by object : ObservableProperty<BillingUser?>(null) {
        override fun afterChange(property: KProperty<*>, oldValue: BillingUser?, newValue: BillingUser?) {
            val state: BillingResponseCode
            if (newValue == null) {
                val api = billingApi
                // The clearing work runs on an io thread and its completion is observed on the
                // main thread.
                val single = Single.fromCallable(ClearDatabaseCallable(api)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                // The result is discarded, and an error goes to RxJava's global error handler as a
                // missing-handler error.
                single.subscribe(ConsumerSingleObserver(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING))
                cachedItems.clear()
                state = BillingResponseCode.UNAUTHORIZED
            } else {
                state = BillingResponseCode.OK
            }
            connectionState = state
        }
    }

    /**
     * Starts the two manager calls in this order and returns without waiting on either.
     */
    override fun refresh() {
        billingApi.syncPurchases()
        billingApi.loadProducts()
    }

    override fun userUpdates(): Observable<RenreriaPurchaseResult> {
        return userObservable
    }

    override fun connect() {
        // subscribeOn(Schedulers.single()) sets where the manager stream is subscribed, and
        // observeOn(Schedulers.io()) sets where values are re-emitted, so this service's
        // subscribers receive them on io threads. Each connect() call adds three more
        // subscriptions to disposables, so a second call relays every value twice.
        disposables.add(billingApi.productsObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.single()).subscribe { userSubject.onNext(it) })
        disposables.add(billingApi.purchaseObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.single()).subscribe { accountSubject.onNext(it) })
        disposables.add(billingApi.verifierObservable.observeOn(Schedulers.io()).subscribeOn(Schedulers.single()).subscribe { purchaseSubject.onNext(it) })
        refresh()
        // Emitted after refresh() has started, whatever the user state is.
        authorizedSubject.onNext(true)
        // Same mapping as the billingUser delegate, covering a user set before connect().
        connectionState = if (billingUser == null) BillingResponseCode.UNAUTHORIZED else BillingResponseCode.OK
    }

    override fun currentState(): BillingResponseCode {
        return connectionState
    }

    override fun skuListUpdates(): Observable<RenreriaSkuDetailsResult> {
        return accountObservable
    }

    override fun connectedUpdates(): Observable<Boolean> {
        return authorizedObservable
    }

    override fun purchase(activity: AppCompatActivity, skuId: String): Single<BillingResponseCode> {
        // Subscribing starts an order for skuId on the payment server; its signed transaction is
        // paid through AliPay. The payment's own
        // result arrives on purchaseSubject, so the flow answers USER_CANCELED; with no
        // transaction it answers ERROR.
        return billingApi.restoreObservable.subscribeOn(Schedulers.io()).doOnSubscribe(SkuErrorConsumer(this, skuId)).firstElement()
            .map { PayCallable(this, activity, it.signedString, skuId, it.transactionId).call(); BillingResponseCode.USER_CANCELED }
            .toSingle(BillingResponseCode.ERROR)
    }

    override fun updateBillingUser(user: BillingUser?) {
        billingUser = user
    }

    override fun requiresAuthorization(): Boolean {
        return authorizationRequired
    }

    override fun purchaseUpdates(): Observable<AliPayPurchaseResult> {
        return purchaseObservable
    }

    override fun resultUpdates(): Observable<RenreriaPurchaseResult> {
        return resultObservable
    }

    override fun querySkuDetails(skus: ArrayList<String>) {
        val api = billingApi
        val disposableRef = Ref.ObjectRef<Any?>()
        // The product list is fetched on an io thread and handed to the consumers on the single
        // scheduler. The ObjectRef is passed to both consumers and is filled with the subscription
        // only after subscribe returns.
        disposableRef.element = api.apiService.paymentApi.getProducts().subscribeOn(Schedulers.io()).observeOn(Schedulers.single())
            .subscribe(PurchaseResultConsumer(api, disposableRef, 0), ErrorAndResultConsumer(api, disposableRef, 0))
    }

    companion object {
        private val tag: String by lazy { BillingService::class.java.simpleName }
    }
}
