/*
 * Passes the country list body to the callback on success. A non-2xx status or an empty body is
 * also reported as a Network error, so the callback cannot tell it apart from a transport failure.
 */
package app.account

import api.common.ApiError
import api.response.CountriesResponse
import signup.CountriesCallback
import io.reactivex.functions.Consumer
import retrofit2.Response

class CountriesHandler(private val callback: CountriesCallback) : Consumer<Response<CountriesResponse>> {
    override fun accept(v: Response<CountriesResponse>) {
        if (!v.isSuccessful || v.body() == null) {
            callback.onError(ApiError.Network, null)
        } else {
            callback.onSuccess(v.body()!!)
        }
    }
}
