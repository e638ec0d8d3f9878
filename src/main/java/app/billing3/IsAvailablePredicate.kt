/*
 * Accepts a Pack unless its catalog product is UNAVAILABLE. A sku missing from the catalog counts
 * as available.
 */
package app.billing3

import app.pack.Pack
import product.Product

class IsAvailablePredicate(
    private val manager: StoreManager
) : Function1<Pack, Boolean> {

    override fun invoke(p: Pack): Boolean {
        return manager.productCatalog.findProductBySku(p.sku)?.state != Product.ProductState.UNAVAILABLE
    }
}
