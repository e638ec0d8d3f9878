/*
 * AppException subtype carrying a caller-supplied message that may be null.
 */
package app.errors

class ErrorException(message: String?) : AppException(message)
