package api.response

/**
 * Body of users/email-check: whether the e-mail can still be registered.
 */
data class EmailCheckResponse(val isAvailable: Boolean? = null)
