package api.common

/**
 * Why an account-server call failed, as the callbacks report it.
 */
sealed class ApiError {
    object Network : ApiError()
    object NoInternet : ApiError()
    object Server : ApiError()
    object EmptyResponse : ApiError()
    object Unauthorized : ApiError()
    object NotFound : ApiError()
    object Unknown : ApiError()
    data class Http(val code: Int) : ApiError()
}
