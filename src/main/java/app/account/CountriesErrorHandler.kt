package app.account

import api.common.ApiError
import app.signup.CountriesCallback
import ka.c_2

class CountriesErrorHandler(private val callback: CountriesCallback) : c_2<Throwable> {
    /**
     * Every throwable becomes a network error, with no response body.
     */
    override fun accept(v: Throwable) {
        callback.onError(ApiError.Network, null)
    }
}
