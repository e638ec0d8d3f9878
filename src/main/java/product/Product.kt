/*
 * Describes an item by resource id, sku and type. state, which starts UNAVAILABLE, and
 * purchaseToken are body properties, so the data class's equals, hashCode and copy ignore them.
 */
package product

data class Product(
    @JvmField val resId: Int,
    @JvmField val sku: String,
    @JvmField val type: ProductType
) {
    @JvmField var state: ProductState = ProductState.UNAVAILABLE
    @JvmField var purchaseToken: String? = null

    enum class ProductState {
        FREE,
        AVAILABLE,
        UNAVAILABLE,
        PURCHASED,
        PENDING,
        PENDING_TRANSACTION,
        UNAVAILABLE_PENDING_RELATED_ITEMS
    }

    enum class ProductType {
        STYLE,
        TOOL,
        PACK
    }
}
