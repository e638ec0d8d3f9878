package app.account

import api.common.ApiError
import app.signup.EmailAvailabilityCallback
import ka.c_2

class EmailErrorHandler(private val callback: EmailAvailabilityCallback) : c_2<Throwable> {
    /**
     * Any thrown failure is reported as a network error, with no details.
     */
    override fun accept(v: Throwable) {
        callback.onError(ApiError.Network, null)
    }
}
