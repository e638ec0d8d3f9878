package billing2

import actions.SkuMapper
import actions.StatusConsumer
import android.content.Context
import api.BillingApi
import api.ClearSessionCallable
import api.ProductsConsumer
import api.ProductsErrorConsumer
import billing.PurchaseService
import fa.q_2
import flow.PurchaseFlowMapper
import handlers.ItemCallbacks
import kotlin.jvm.internal.Ref
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import app.billing5.BillingResponseCode
import app.billing5.BillingUser
import model.PurchaseResult
import model.SkuList
import model.UserState
import remote.BillingRemote
import status.PurchaseStatus
import tasks.PurchasesConsumer

class BillingService(
    val context: Context,
    authenticator: zb.b_2,
    vararg interceptors: zb.s_2
) : PurchaseService {

    val cachedItems = ArrayList<Any>()

    init {
        LinkedHashSet<Any>()
    }

    val billingApi = BillingApi(context, authenticator, *interceptors)
    val disposables = ia.b_2()
    val authorizedSubject = db.b_2<Boolean>()
    val authorizedObservable = ta.g_2(authorizedSubject)
    val userSubject = db.b_2<UserState>()
    val userObservable = ta.g_2(userSubject)

    init {
        ta.g_2(db.b_2<Any>())
    }

    val accountSubject = db.b_2<SkuList>()
    val accountObservable = ta.g_2(accountSubject)
    val purchaseSubject = db.b_2<PurchaseStatus>()
    val purchaseObservable = ta.g_2(purchaseSubject)
    val resultSubject = db.b_2<PurchaseResult>()
    val resultObservable = ta.g_2(resultSubject)
    val authorizationRequired = true
    var connectionState = BillingResponseCode.DISCONNECTED

    /**
     * Every assignment updates connectionState. Null clears the remote session, empties
     * cachedItems and marks the state UNAUTHORIZED, while any user marks it OK.
     */
    var billingUser: BillingUser? by object : ObservableProperty<BillingUser?>(null) {
        override fun afterChange(property: KProperty<*>, oldValue: BillingUser?, newValue: BillingUser?) {
            val state: BillingResponseCode
            if (newValue == null) {
                val api = billingApi
                // The session is cleared asynchronously, and the state change below does not wait
                // for it to finish.
                val single = ua.d_2(ClearSessionCallable(api)).e(cb.a_2.c).c(ha.a_2.a())
                single.a(oa.f_2(ma.a_2.c, ma.a_2.d))
                cachedItems.clear()
                state = BillingResponseCode.UNAUTHORIZED
            } else {
                state = BillingResponseCode.OK
            }
            connectionState = state
        }
    }

    override fun refresh() {
        billingApi.refreshUser()
        billingApi.refreshPurchases()
    }

    override fun userUpdates(): ta.g_2<UserState> {
        return userObservable
    }

    override fun connect() {
        // Subscriptions are added before refresh() so that its results reach these handlers, and
        // each one is held in disposables.
        disposables.a(billingApi.userEvents.d(cb.a_2.c).h(cb.a_2.a).f(ItemCallbacks(this, 2)))
        disposables.a(billingApi.purchaseEvents.d(cb.a_2.c).h(cb.a_2.a).f(PurchasesConsumer(this, 2)))
        disposables.a(billingApi.statusEvents.d(cb.a_2.c).h(cb.a_2.a).f(StatusConsumer(this, 4)))
        refresh()
        // Connected is reported once the subscriptions exist, and connectionState then depends
        // only on whether a user is set.
        authorizedSubject.b(true)
        connectionState = if (billingUser == null) BillingResponseCode.UNAUTHORIZED else BillingResponseCode.OK
    }

    override fun currentState(): BillingResponseCode {
        return connectionState
    }

    override fun skuListUpdates(): ta.g_2<SkuList> {
        return accountObservable
    }

    override fun connectedUpdates(): ta.g_2<Boolean> {
        return authorizedObservable
    }

    override fun purchase(activity: e.i_2, skuId: String): q_2<BillingResponseCode> {
        // Tokens from tokenEvents pass through SkuMapper and then PurchaseFlowMapper for this
        // skuId, and ERROR is also supplied.
        return ta.o(ta.i_2(ta.r_2(ta.b_2(billingApi.tokenEvents.h(cb.a_2.c), SkuMapper(this, skuId))), PurchaseFlowMapper(this, activity, skuId, 2)), BillingResponseCode.ERROR)
    }

    override fun updateBillingUser(user: BillingUser?) {
        billingUser = user
    }

    override fun requiresAuthorization(): Boolean {
        return authorizationRequired
    }

    override fun purchaseUpdates(): fa.m_2<PurchaseStatus> {
        return purchaseObservable
    }

    override fun resultUpdates(): ta.g_2<PurchaseResult> {
        return resultObservable
    }

    override fun querySkuDetails(skus: ArrayList<String>) {
        val api = billingApi
        // The ref lets the success and error consumers reach their own subscription, which exists
        // only after subscribing returns.
        val disposableRef = Ref.ObjectRef<Any?>()
        // The cast is unchecked, so a provider that yields anything but a BillingRemote throws
        // ClassCastException.
        val remote = api.remoteProvider.value as BillingRemote
        disposableRef.element = remote.fetchProducts().h(cb.a_2.c).d(cb.a_2.a).e(ProductsConsumer(api, disposableRef, 0), ProductsErrorConsumer(api, disposableRef, 0))
    }

    companion object {
        private val tag: String by lazy { BillingService::class.java.simpleName }
    }
}
