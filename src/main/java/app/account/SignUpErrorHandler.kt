package app.account

import api.common.ApiError
import app.auth.nimbus.TokenCallbackWrapper
import ka.c_2

class SignUpErrorHandler<T>(private val callback: TokenCallbackWrapper) : c_2<Throwable> {
    override fun accept(v: Throwable) {
        // Any throwable from the request is reported as a network error.
        callback.onError(ApiError.Network, null)
    }
}
