package api.response

/**
 * Error body of the account server: the HTTP status code and a message.
 */
data class ApiResponse(val code: Int = 0, val message: String? = null)
