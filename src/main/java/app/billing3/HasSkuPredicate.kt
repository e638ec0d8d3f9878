/*
 * Matches a Pack whose included skus contain the given purchase's sku.
 */
package app.billing3

import app.billing5.BillingPurchase
import app.pack.Pack

class HasSkuPredicate(
    private val skuSource: BillingPurchase
) : Function1<Pack, Boolean> {

    override fun invoke(p: Pack): Boolean {
        return p.includedSkus().contains(skuSource.sku)
    }
}
