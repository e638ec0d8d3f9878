package api.callback

import api.common.ApiError
import api.response.ApiResponse

/**
 * Result of an account-server call: the parsed success body, or the error with the parsed error
 * body when there is one.
 */
interface ApiCallback<in T> {
    fun onSuccess(result: T)

    fun onError(error: ApiError, response: ApiResponse?)
}
