/*
 * Gson model for a transaction query: the JSON "result" string maps to one of three statuses, each
 * also keeping that string in value.
 */
package com.renreria.billing.model

import com.google.gson.annotations.SerializedName

data class RenreriaQueryTransactionResult(
    @SerializedName("result")
    val transactionStatus: TransactionStatus
) {

    enum class TransactionStatus(val value: String) {
        @SerializedName("completed")
        COMPLETE("completed"),

        @SerializedName("inProgress")
        IN_PROGRESS("inProgress"),

        @SerializedName("failed")
        FAILED("failed")
    }
}
