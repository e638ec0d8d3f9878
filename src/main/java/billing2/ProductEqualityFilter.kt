/*
 * Predicate that matches purchases whose SKU and purchase token both equal those of one expected
 * purchase.
 */
package billing2

import app.billing5.BillingPurchase

internal class ProductEqualityFilter(private val expected: BillingPurchase) : (BillingPurchase) -> Boolean {

    override fun invoke(it: BillingPurchase): Boolean {
        return it.sku == expected.sku && it.purchaseToken == expected.purchaseToken
    }
}
