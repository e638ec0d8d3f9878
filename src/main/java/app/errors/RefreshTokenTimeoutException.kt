/*
 * AppException subtype whose message is always the same fixed text.
 */
package app.errors

class RefreshTokenTimeoutException : AppException("Refresh token timeout")
