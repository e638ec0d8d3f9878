/*
 * Gson target for a response whose "result" array lists pending transactions, each pairing a SKU
 * id with a transaction id. Equality compares the lists element by element through
 * TransactionResult.equals.
 */
package app.billing5

import com.google.gson.annotations.SerializedName

class PendingTransactionResult {
    /**
     * Reading this before Gson has filled it throws UninitializedPropertyAccessException; the
     * private setter leaves assignment to Gson's reflection.
     */
    @SerializedName("result")
    lateinit var transactions: List<TransactionResult>
        private set

    /**
     * Gson sets transactionId by reflection; only its getter is public.
     */
    class TransactionResult {
        @SerializedName("skuId")
        lateinit var skuId: String
            private set

        @SerializedName("transactionId")
        lateinit var transactionId: String
            private set

        override fun toString(): String {
            return "TransactionResult(skuId=$skuId, transactionId=$transactionId)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TransactionResult) return false

            if (skuId != other.skuId) return false
            if (transactionId != other.transactionId) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines the two hashes with the multiplier 31, so pairs with equal skuId and
            // transactionId hash alike; like equals, it throws if either field was never set.
            var result = skuId.hashCode()
            result = 31 * result + transactionId.hashCode()
            return result
        }
    }

    override fun toString(): String {
        return "PendingTransactionResult(transactions=$transactions)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingTransactionResult) return false

        if (transactions != other.transactions) return false

        return true
    }

    /**
     * Throws if transactions was never set.
     */
    override fun hashCode(): Int {
        return transactions.hashCode()
    }

}
