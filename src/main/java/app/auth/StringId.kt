package app.auth

/**
 * An account id as the server gives it.
 */
data class StringId(val value: String)
