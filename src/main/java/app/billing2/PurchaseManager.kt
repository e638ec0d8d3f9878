/*
 * Links a shared Room purchases database and a remote API to BehaviorSubjects that callers read
 * through hidden observables. syncPurchases pushes the stored purchases once, and loadProducts
 * fetches the skus the server lists as owned and saves them. verifyPurchase asks for one
 * transaction's status, and subscribeToAuth fetches pending transactions and verifies each one.
 * authSubject is true while a verification request is running.
 */
package app.billing2

import android.content.Context
import androidx.room.Room
import app.api.ApiRepository
import app.billing5.AliPayPurchaseResult
import app.billing5.BillingPurchase
import app.billing5.BillingResponseCode
import app.billing5.GooglePlayPurchase
import app.billing5.RenreriaPurchaseResult as PurchaseResult
import app.billing5.RenreriaSkuDetailsResult as SkuDetailsResult
import app.billing5.SignedTransaction
import com.android.billingclient.api.Purchase
import com.google.gson.JsonObject
import com.renreria.billing.client.db.RenreriaPurchasesDb
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.Authenticator
import okhttp3.Interceptor

class PurchaseManager(
    @JvmField val context: Context,
    authenticator: Authenticator,
    vararg interceptors: Interceptor
) {
    /**
     * Each subject replays its latest value to new subscribers. By type, productsSubject carries
     * stored purchases and purchaseSubject carries only the outcome of the server query.
     */
    @JvmField val authSubject = BehaviorSubject.create<Boolean>()
    @JvmField val productsSubject = BehaviorSubject.create<PurchaseResult>()
    @JvmField val purchaseSubject = BehaviorSubject.create<SkuDetailsResult>()
    @JvmField val restoreSubject = BehaviorSubject.create<SignedTransaction>()
    @JvmField val verifierSubject = BehaviorSubject.create<AliPayPurchaseResult>()

    /**
     * hide() hands out views that cannot be cast back to subjects, so only this class emits.
     */
    val authObservable: Observable<Boolean> = authSubject.hide()
    val productsObservable: Observable<PurchaseResult> = productsSubject.hide()
    val purchaseObservable: Observable<SkuDetailsResult> = purchaseSubject.hide()
    val restoreObservable: Observable<SignedTransaction> = restoreSubject.hide()
    val verifierObservable: Observable<AliPayPurchaseResult> = verifierSubject.hide()

    // Shared database instance, created once under the companion's lock
    @JvmField val db: RenreriaPurchasesDb = RenreriaPurchasesDb.instance ?: synchronized(RenreriaPurchasesDb) {
        // Checked again inside the lock so that two managers created at once share one database.
        // The application context keeps the shared instance from holding a shorter-lived context.
        RenreriaPurchasesDb.instance ?: Room.databaseBuilder(
            context.applicationContext, RenreriaPurchasesDb::class.java, "purchases.db"
        ).build().also { RenreriaPurchasesDb.instance = it }
    }

    val apiService: ApiRepository = ApiRepository(authenticator, *interceptors)

    fun syncPurchases() {
        val token = CompositeDisposable()
        token.add(
            db.purchaseDao().observePurchases()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Each row is rebuilt into a Play Purchase from its stored JSON and
                        // signature. An empty table still emits OK with an empty list.
                        productsSubject.onNext(PurchaseResult(BillingResponseCode.OK, it.map { stored -> GooglePlayPurchase(Purchase(stored.purchaseInfo, stored.signature), 3) as BillingPurchase }))
                        // Disposing here ends the subscription after the first list the DAO emits,
                        // so later database changes are not forwarded.
                        token.dispose()
                    },
                    { token.dispose() }
                )
        )
    }

    fun loadProducts() {
        var token: Disposable? = null
        token = apiService.registerApi.queryPurchases()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    // The server answers with the skus the user owns; they are stored as purchases.
                    val owned = response.body()?.purchases ?: emptyList()
                    // With no observeOn, this callback and the save run on an io thread. A null
                    // body leaves owned empty, so only the response code picks OK or ERROR and the
                    // save gets empty lists.
                    purchaseSubject.onNext(SkuDetailsResult(if (response.isSuccessful) BillingResponseCode.OK else BillingResponseCode.ERROR, emptyList()))
                    // Each sku becomes a JSON holding only productId, with an empty signature:
                    // gold gives {"productId":"gold"}. call() saves synchronously.
                    SavePurchasesCallable(this, ArrayList(owned.map { app.billing4.Purchase("{\"productId\":\"" + it + "\"}", "") }), owned.map { GooglePlayPurchase(Purchase("{\"productId\":\"" + it + "\"}", ""), 3) }).call()
                    token = null
                },
                { token = null }
            )
    }

    fun verifyPurchase(skuId: String, transactionId: String) {
        val request = JsonObject().apply { addProperty("transactionId", transactionId) }
        var token: Disposable? = null
        token = apiService.paymentApi.getTransactionStatus(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { response -> response.body()?.transactionStatus?.value ?: "failed" }
            .doOnSubscribe { authSubject.onNext(true) }
            .doFinally { authSubject.onNext(false) }
            .subscribe(
                { status ->
                    verifierSubject.onNext(AliPayPurchaseResult(status, emptyList()))
                    token = null
                },
                { token = null }
            )
    }

    fun subscribeToAuth() {
        var token: Disposable? = null
        token = apiService.paymentApi.getPendingTransactions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    for (transaction in response.body()?.transactions ?: emptyList()) {
                        // Starts one verification per pending transaction, and each one toggles
                        // authSubject. A missing list starts none.
                        verifyPurchase(transaction.skuId, transaction.transactionId)
                    }
                    token = null
                },
                { token = null }
            )
    }
}
