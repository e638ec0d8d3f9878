package billing2

import app.billing5.BillingUser
import app.billing2.ClearDatabaseCallable
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Starts at null; the clear runs on every assignment of null, even when the user was already null,
 * because oldValue is not checked.
 */
internal class PurchaseStateDelegate(private val viewModel: PurchaseHandler) : ObservableProperty<BillingUser?>(null) {

    override fun afterChange(property: KProperty<*>, oldValue: BillingUser?, newValue: BillingUser?) {
        if(newValue == null) {
            // Clears the stored purchases in the background once the user is gone
            ua.d_2(ClearDatabaseCallable(viewModel.billingApi))
                    .e(cb.a_2.c)
                    .c(ha.a_2.a())
                    .a(oa.f_2(ma.a_2.c, ma.a_2.d))
        }
    }
}
