/*
 * Base type for authentication errors; messageRes 0 is skipped when picking a message.
 */
package app.auth2

abstract class AuthError(val messageRes: Int)
