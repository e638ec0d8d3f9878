package billing2

import actions.ErrorLogger
import android.annotation.SuppressLint
import androidx.navigation.s_2
import api.BillingApi
import billing.Factory
import billing.PurchaseService
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import fa.q_2
import functions.CommonCallbacks
import functions.ErrorResultMapper
import functions.LaunchFlowConsumer
import handlers.ItemCallbacks
import handlers.SkuDetailsQuery
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import mappers.AcknowledgeMapper
import app.billing5.BillingResponseCode
import app.billing5.BillingUser
import model.GoogleSkuItem
import model.PurchaseItem
import model.PurchaseResult
import model.SkuList
import model.UserState
import observers.PurchasesResultConsumer
import status.PurchaseStatus
import app.reactive2.u_2

/**
 * This is a PurchaseService over a billing client that the factory creates with this as its
 * listener. Most operations wait on connectedSubject before running.
 */
class PurchaseHandler(factory: Factory, val billingApi: BillingApi) : z2.h, PurchaseService {

    init {
        LinkedHashSet<Any>()
    }

    val client: z2.b_2 = factory.create(this)
    val connectedSubject: db.a_2<Boolean>

    /**
     * Seeded with false, so subscribers first see not-connected until the client reports
     * otherwise.
     */
    init {
        val defaultValue: Boolean? = false
        val subject = db.a_2<Boolean>()
        val value = subject.a
        if (defaultValue == null) {
            throw NullPointerException("defaultValue is null")
        }
        value.lazySet(defaultValue)
        connectedSubject = subject
    }

    val connectedObservable = ta.g_2(connectedSubject)
    val userSubject = db.b_2<UserState>()
    val userObservable = ta.g_2(userSubject)

    init {
        ta.g_2(db.b_2<Any>())
    }

    val statusSubject = db.a_2<SkuList>()
    val statusObservable = ta.g_2(statusSubject)
    val purchaseObservable: ta.c_2 = ta.c_2.a
    val resultSubject = db.b_2<PurchaseResult>()
    val resultObservable = ta.g_2(resultSubject)
    /**
     * Until the client reports a response code, -1 reads as DISCONNECTED in currentState.
     */
    var retryCount = -1
    var billingUser: BillingUser? by BillingUserDelegate(this)
    var purchases: List<PurchaseItem> = emptyList()
    var lock = ReentrantLock()
    val restoring = AtomicBoolean(false)
    val disposables = ia.b_2()

    override fun refresh() {
        v2.b_2.m(disposables, ta.r_2(awaitConnection().h(cb.a_2.a)).e(HandlerConsumer(this, 0), HandlerErrorConsumer(this, 0)))
    }

    override fun userUpdates(): ta.g_2<UserState> {
        return userObservable
    }

    override fun connect() {
        v2.b_2.m(disposables, ta.d_2(billingApi.purchaseEvents.h(cb.a_2.a).d(cb.a_2.c), ItemCallbacks(this, 3)).e(PurchaseUpdateConsumer(this, 0), ErrorLogger(1)))
        v2.b_2.m(disposables, billingApi.statusEvents.h(cb.a_2.a).d(cb.a_2.c).e(HandlerConsumer(this, 2), CommonCallbacks(1)))
        client.d(ClientStateListener(this))
    }

    override fun currentState(): BillingResponseCode {
        // Maps the last billing client response code to a connection state
        return when (retryCount) {
            -3, -1, 2 -> BillingResponseCode.DISCONNECTED
            0 -> BillingResponseCode.OK
            1 -> BillingResponseCode.USER_CANCELED
            else -> BillingResponseCode.ERROR
        }
    }

    override fun skuListUpdates(): ta.g_2<SkuList> {
        return statusObservable
    }

    @SuppressLint("SwitchIntDef")
    override fun f(billingResult: com.android.billingclient.api.a_2, list: List<Purchase>?) {
        // Only a successful result (code 0) is processed, and any other code drops the list.
        if (billingResult.a == 0) {
            processPurchases(list)
        }
    }

    override fun connectedUpdates(): ta.g_2<Boolean> {
        return connectedObservable
    }

    override fun purchase(activity: e.i_2, skuId: String): q_2<BillingResponseCode> {
        val request = PurchaseFlow.Request(skuId)
        val sku = request.sku
        val value = statusSubject.a.get()
        // The subject may hold a completion or error marker instead of a list, and both count as
        // having no cached list.
        val skuList = (if (value == za.d_2.COMPLETE || value is za.d_2.b_2) null else value) as SkuList?
        val item = skuList?.items?.firstOrNull { it.sku == sku && it.type == "inapp" }
        val source: fa.h<SkuDetails>
        // Cached GoogleSkuItem details avoid a new query. Anything else queries in-app details for
        // this one SKU.
        if (item is GoogleSkuItem) {
            val details = item.skuDetails
            if (details == null) {
                throw NullPointerException("item is null")
            }
            source = ra.e_2(details)
        } else {
            val builder = z2.j_2.a_2()
            builder.a = "inapp"
            builder.b = ArrayList(listOf(sku))
            val params = builder.a()
            source = ra.b_2(SkuDetailsQuery(4, this, params))
        }
        val scheduler = cb.a_2.a
        if (scheduler == null) {
            throw NullPointerException("scheduler is null")
        }
        val subscribed = ra.h(source, scheduler)
        // The launch goes ahead only after the client is connected.
        val connected = awaitConnection().i()
        val delayed = ra.c_2(subscribed, connected)
        val observed = ra.g_2(delayed, ha.a_2.a())
        // Each launch uses this request, so the SKU it carries matches the details fetched above.
        val launched = ra.f_2(observed, LaunchFlowConsumer(request, this, activity, 3))
        // Errors are turned into a response code by ErrorResultMapper.
        return ua.g_2(ra.j_2(launched), ErrorResultMapper(4), null)
    }

    override fun updateBillingUser(user: BillingUser?) {
        billingUser = user
    }

    @Suppress("UNCHECKED_CAST")
    override fun purchaseUpdates(): fa.m_2<PurchaseStatus> {
        return (purchaseObservable as fa.m_2<*>) as fa.m_2<PurchaseStatus>
    }

    override fun resultUpdates(): ta.g_2<PurchaseResult> {
        return resultObservable
    }

    override fun querySkuDetails(skus: ArrayList<String>) {
        val builder = z2.j_2.a_2()
        builder.b = ArrayList(skus)
        builder.a = "inapp"
        val params = builder.a()
        val disposables = disposables
        // The query is delayed until connected. Details go to SkuDetailsConsumer and errors go to
        // HandlerConsumer.
        val subscribed = ua.a_2(SkuDetailsSource(this, params)).e(cb.a_2.a)
        val delayed = ua.b_2(subscribed, awaitConnection())
        val observer = oa.f_2(SkuDetailsConsumer(this, 0), HandlerConsumer(this, 1))
        delayed.a(observer)
        // The observer is kept in disposables so that it is released with the others.
        v2.b_2.m(disposables, observer)
    }

    fun resetPurchases(list: List<Purchase>?) {
        // purchases is emptied under the lock before reprocessing, so nothing from earlier calls
        // carries over. Processing runs outside the lock.
        lock.withLock {
            purchases = emptyList()
        }
        processPurchases(list)
    }

    fun processPurchases(list: List<Purchase>?) {
        // Split purchases by acknowledgement; a missing flag counts as acknowledged
        val (acknowledged, unacknowledged) = list?.partition { it.c.optBoolean("acknowledged", true) }
            ?: Pair(emptyList(), emptyList())
        val disposables = disposables
        if (unacknowledged == null) {
            throw NullPointerException("source is null")
        }
        val source = ta.f_2(unacknowledged).h(cb.a_2.a)
        // Unacknowledged purchases pass through AcknowledgeMapper in order, and the results are
        // collected into one list.
        val mapper = AcknowledgeMapper(this, 6)
        s_2.r(2, "prefetch")
        val concatenated = sa.a_2(source, mapper, 3)
        s_2.r(16, "capacityHint")
        val collected = ta.w_2(concatenated)
        // HandlerCallbacks combines the acknowledgement results with the purchases that were
        // already acknowledged.
        val single = ua.c_2(collected, HandlerCallbacks(this, acknowledged))
        // The whole incoming list goes to PurchasesResultConsumer, not just one partition.
        val observer = oa.f_2(PurchasesResultConsumer(2, list, this), HandlerErrorConsumer(this, 1))
        single.a(observer)
        v2.b_2.m(disposables, observer)
    }

    fun restorePurchases() {
        val builder = z2.i_2.a_2()
        builder.a = "inapp"
        val params = z2.i_2(builder)
        // The flag is set before the query starts, so its callback already sees a restore in
        // progress.
        restoring.set(true)
        val collected = ArrayList<Any>()
        client.b(params, HandlerCallbacks(collected, this, 0))
    }

    /**
     * Other operations chain after this so that they run only once connectedObservable passes the
     * CommonCallbacks(3) filter.
     */
    fun awaitConnection(): u_2<Boolean> {
        val filtered = ta.d_2(connectedObservable, CommonCallbacks(3))
        val unit = TimeUnit.MILLISECONDS
        val scheduler = cb.a_2.b
        if (unit == null) {
            throw NullPointerException("timeUnit is null")
        }
        if (scheduler == null) {
            throw NullPointerException("scheduler is null")
        }
        return u_2(filtered, unit, scheduler)
    }

    override fun requiresAuthorization(): Boolean {
        // This service never asks for authorization, unlike BillingService.
        return false
    }

    companion object {
        private val tag: String by lazy { PurchaseHandler::class.java.simpleName }
    }
}
