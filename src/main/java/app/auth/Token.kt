package app.auth

/**
 * An access token as the server gives it.
 */
data class Token(val value: String)
