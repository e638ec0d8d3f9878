package product

data class Product(
    val resId: Int,
    val sku: String,
    val type: ProductType
) {
    /**
     * state and purchaseToken are outside the constructor, so data class equals and hashCode
     * ignore them.
     */
    var state: ProductState = ProductState.UNAVAILABLE
    var purchaseToken: String? = null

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
