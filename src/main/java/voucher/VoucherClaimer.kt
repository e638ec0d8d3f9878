package voucher

import app.network.RetrofitNimbusVoucher
import app.result.Result
import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class VoucherClaimer {
    private val repository = RetrofitNimbusVoucher()

    /**
     * Claims a promo code on a background thread and reports the outcome to [callback] on the main thread.
     *
     * @param code The promo code entered by the user
     *
     * @param callback This function will be called with the following arguments:
     * [ClaimStatus]: The outcome of the claim.
     *
     * [List]: The tool ids read from the "tools" field of the returned token's payload (only for a valid claim).
     *
     * [String]: The hardware name returned with the claim (only for a valid claim).
     */
    fun claimPromoCode(
        clientId: String?,
        hardwareId: String?,
        code: String?,
        hardwareName: String?,
        callback: (ClaimStatus, List<String>?, String?) -> Unit
    ) {
        // A new scope is created per call and never kept, so nothing here cancels the request. The
        // callback can run after the caller has gone.
        CoroutineScope(Dispatchers.IO).launch {
            val result = repository.claimPromoCode(hardwareId ?: "", hardwareName ?: "", code ?: "", "Android")
            withContext(Dispatchers.Main) {
                when (result) {
                    is Result.Success -> {
                        // A successful response can still reject the code. That case is reported
                        // as Invalid, not as an error.
                        if (result.value.isValid) {
                            val token = result.value.token
                            token?.let {
                                // The payload is the second dot-separated part of the token
                                val tokenJSON = JSONObject(
                                    Base64.decode(token.split(".")[1], Base64.URL_SAFE).toString(Charsets.UTF_8)
                                )
                                // Copies the JSON array into a plain list, so ["a","b"] becomes a
                                // list of "a" and "b".
                                val tools = ArrayList<String>()
                                val array = tokenJSON.getJSONArray("tools")
                                for (i in 0 until array.length()) {
                                    tools.add(array.getString(i))
                                }
                                callback(ClaimStatus.Valid, tools, result.value.hardwareName)
                            } ?: callback(ClaimStatus.ServerError, null, null)
                        } else {
                            callback(ClaimStatus.Invalid, null, null)
                        }
                    }
                    is Result.ExceptionError -> {
                        // Each failure kind of Result maps to its own status, so the caller can
                        // tell them apart.
                        callback(ClaimStatus.GeneralError, null, null)
                    }
                    is Result.Failure -> {
                        callback(ClaimStatus.ServerError, null, null)
                    }
                    is Result.UnknownHostError ->
                        callback(ClaimStatus.NetworkError, null, null)
                }
            }
        }
    }

    companion object {
        /**
         * Volatile makes a write visible to other threads. It does not make creating the instance
         * atomic.
         */
        @Volatile
        var instance: VoucherClaimer? = null
    }

    /**
     * Only Valid comes with tools and a hardware name. Every other status passes nulls.
     */
    enum class ClaimStatus {
        Valid,
        Invalid,
        ServerError,
        GeneralError,
        NetworkError
    }
}
