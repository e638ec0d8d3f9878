/*
 * Matches a Pack whose sku equals the given sku exactly.
 */
package app.billing3

import app.pack.Pack

class SkuMatchPredicate(private val sku: String) : Function1<Pack, Boolean> {

    override fun invoke(p: Pack): Boolean {
        return p.sku == sku
    }
}
