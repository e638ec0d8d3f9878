package app.billing2

import android.content.Context
import androidx.room.Room
import app.api.ApiRepository
import app.billing5.AliPayPurchaseResult
import app.billing5.PurchaseResult
import app.billing5.SignedTransaction
import app.billing5.SkuDetailsResult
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
    private val context: Context,
    authenticator: Authenticator,
    vararg interceptors: Interceptor
) {
    /**
     * Emits true while a verification request runs and false when it ends; BehaviorSubject replays
     * the latest value to late subscribers.
     */
    private val authSubject = BehaviorSubject.create<Boolean>()
    private val productsSubject = BehaviorSubject.create<PurchaseResult>()
    private val purchaseSubject = BehaviorSubject.create<SkuDetailsResult>()
    private val restoreSubject = BehaviorSubject.create<SignedTransaction>()
    private val verifierSubject = BehaviorSubject.create<AliPayPurchaseResult>()

    /**
     * hide() keeps callers from casting back to the subject and pushing values.
     */
    val authObservable: Observable<Boolean> = authSubject.hide()
    val productsObservable: Observable<PurchaseResult> = productsSubject.hide()
    val purchaseObservable: Observable<SkuDetailsResult> = purchaseSubject.hide()
    val restoreObservable: Observable<SignedTransaction> = restoreSubject.hide()
    val verifierObservable: Observable<AliPayPurchaseResult> = verifierSubject.hide()

    // Shared database instance, created once under the companion's lock
    private val dataStore: RenreriaPurchasesDb = RenreriaPurchasesDb.instance ?: synchronized(RenreriaPurchasesDb) {
        // The second null check covers a thread that built the database while this one waited for
        // the lock.
        RenreriaPurchasesDb.instance ?: Room.databaseBuilder(
            context.applicationContext, RenreriaPurchasesDb::class.java, "purchases.db"
        ).build().also { RenreriaPurchasesDb.instance = it }
    }

    private val apiService: ApiRepository = ApiRepository(authenticator, *interceptors)

    fun syncPurchases() {
        // Disposed on the first emission or on error, so each call delivers at most one snapshot
        // of the stored purchases.
        val token = CompositeDisposable()
        token.add(
            dataStore.purchaseDao().all()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        productsSubject.onNext(PurchaseResult(it))
                        token.dispose()
                    },
                    { token.dispose() }
                )
        )
    }

    fun loadProducts() {
        var token: Disposable? = null
        // There is no observeOn here, so subscribers to purchaseObservable receive this value on
        // an io thread.
        token = apiService.registerApi.queryPurchases()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { sdList ->
                    purchaseSubject.onNext(SkuDetailsResult(sdList))
                    token = null
                },
                { token = null }
            )
    }

    fun verifyPurchase(skuId: String, transactionId: String) {
        val request = JsonObject().apply { addProperty("transactionId", transactionId) }
        var token: Disposable? = null
        // doFinally emits false after success, after error and after disposal alike, so the auth
        // flag always closes.
        token = apiService.registerApi.getTransactionStatus(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { response -> response.status }
            .doOnSubscribe { authSubject.onNext(true) }
            .doFinally { authSubject.onNext(false) }
            .subscribe(
                { status ->
                    verifierSubject.onNext(AliPayPurchaseResult(skuId, status))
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
                { transactions ->
                    for (transaction in transactions) {
                        // Each pending transaction gets its own verification request, so
                        // authObservable toggles once per transaction.
                        verifyPurchase(transaction.productId, transaction.transactionId)
                    }
                    token = null
                },
                { token = null }
            )
    }
}
