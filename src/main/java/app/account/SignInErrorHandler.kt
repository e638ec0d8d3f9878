/*
 * Reports any failure of the sign-in request to the token callback as a Network error with no
 * details.
 */
package app.account

import api.common.ApiError
import app.auth.nimbus.TokenCallbackWrapper
import io.reactivex.functions.Consumer

class SignInErrorHandler(private val callback: TokenCallbackWrapper) : Consumer<Throwable> {
    override fun accept(v: Throwable) {
        callback.onError(ApiError.Network, null)
    }
}
