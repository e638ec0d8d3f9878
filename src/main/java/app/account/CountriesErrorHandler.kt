/*
 * Turns any failure of the country list request into a Network error with no details.
 */
package app.account

import api.common.ApiError
import signup.CountriesCallback
import io.reactivex.functions.Consumer

class CountriesErrorHandler(private val callback: CountriesCallback) : Consumer<Throwable> {
    override fun accept(v: Throwable) {
        callback.onError(ApiError.Network, null)
    }
}
