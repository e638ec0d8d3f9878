/*
 * Matches a Product whose state is PENDING_TRANSACTION.
 */
package app.billing3

import product.Product

object IsPendingPredicate : Function1<Product, Boolean> {

    override fun invoke(it: Product): Boolean {
        return it.state == Product.ProductState.PENDING_TRANSACTION
    }
}
