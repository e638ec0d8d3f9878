package app.account

import api.common.ApiError
import app.auth.nimbus.TokenCallbackWrapper
import ka.c_2

class SignInErrorHandler<T>(private val callback: TokenCallbackWrapper) : c_2<Throwable> {
    override fun accept(v: Throwable) {
        // Failures thrown during the request arrive here and become network errors.
        callback.onError(ApiError.Network, null)
    }
}
