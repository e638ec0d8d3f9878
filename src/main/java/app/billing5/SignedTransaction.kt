/*
 * Gson target pairing a transaction id with its signed string.
 */
package app.billing5

import com.google.gson.annotations.SerializedName

class SignedTransaction {
    @SerializedName("transactionId")
    val transactionId = ""

    @SerializedName("signedString")
    val signedString = ""
}
