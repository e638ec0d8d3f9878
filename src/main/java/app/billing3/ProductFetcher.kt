/*
 * Maps a Pack to its catalog Product by sku, or null if absent.
 */
package app.billing3

import app.pack.Pack
import product.Product

class ProductFetcher(
    private val manager: StoreManager
) : Function1<Pack, Product?> {

    override fun invoke(p: Pack): Product? {
        return manager.productCatalog.findProductBySku(p.sku)
    }
}
