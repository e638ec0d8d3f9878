/*
 * Reports any failure of the email check request as a Network error with no details.
 */
package app.account

import api.common.ApiError
import signup.EmailAvailabilityCallback
import io.reactivex.functions.Consumer

class EmailErrorHandler(private val callback: EmailAvailabilityCallback) : Consumer<Throwable> {
    override fun accept(v: Throwable) {
        callback.onError(ApiError.Network, null)
    }
}
