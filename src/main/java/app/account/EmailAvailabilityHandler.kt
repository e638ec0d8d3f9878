/*
 * Always reports success to the callback. A missing body or an absent flag counts as unavailable,
 * so a failed status reads as unavailable rather than as an error.
 */
package app.account

import api.response.EmailCheckResponse
import signup.EmailAvailabilityCallback
import io.reactivex.functions.Consumer
import retrofit2.Response

class EmailAvailabilityHandler(private val callback: EmailAvailabilityCallback) : Consumer<Response<EmailCheckResponse>> {
    override fun accept(v: Response<EmailCheckResponse>) {
        val res = v.body() != null && v.body()?.isAvailable ?: false
        callback.onSuccess(res)
    }
}
