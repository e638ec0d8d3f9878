/*
 * Gson target for a response whose "result" array holds purchases as plain strings; equality and
 * hashing follow that list.
 */
package app.billing5

import com.google.gson.annotations.SerializedName

class QueryPurchasesResult {
    /**
     * Accessing purchases before Gson sets it throws UninitializedPropertyAccessException.
     */
    @SerializedName("result")
    lateinit var purchases: List<String>
        private set

    override fun toString(): String {
        return "QueryPurchasesResult(purchases=$purchases)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QueryPurchasesResult) return false

        if (purchases != other.purchases) return false

        return true
    }

    override fun hashCode(): Int {
        return purchases.hashCode()
    }
}
