package app.account

import api.response.EmailCheckResponse
import app.signup.EmailAvailabilityCallback
import ka.c_2
import retrofit2.Response

class EmailAvailabilityHandler<T>(private val callback: EmailAvailabilityCallback) : c_2<Response<EmailCheckResponse>> {
    override fun accept(v: Response<EmailCheckResponse>) {
        // A missing body, or a null isAvailable, counts as not available.
        val res = v.body() != null && v.body()?.isAvailable ?: false
        callback.onSuccess(res)
    }
}
