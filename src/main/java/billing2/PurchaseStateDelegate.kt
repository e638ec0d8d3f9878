/*
 * Observable property holding the current billing user, starting at null. After each assignment of
 * null, it runs ClearDatabaseCallable against the handler's billingApi on the IO scheduler and
 * delivers the result on the main thread. The success value is discarded, errors go to RxJava's
 * missing-handler consumer, and the subscription is not kept for disposal.
 */
package billing2

import app.billing5.BillingUser
import app.billing2.ClearDatabaseCallable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class PurchaseStateDelegate(private val viewModel: PurchaseHandler) : ObservableProperty<BillingUser?>(null) {

    override fun afterChange(property: KProperty<*>, oldValue: BillingUser?, newValue: BillingUser?) {
        // This branch runs on every null assignment, including null over null, because
        // ObservableProperty calls afterChange without comparing the old and new values.
        if(newValue == null) {
            // Clears the stored purchases in the background once the user is gone
            Single.fromCallable(ClearDatabaseCallable(viewModel.billingApi))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ConsumerSingleObserver(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING))
        }
    }
}
