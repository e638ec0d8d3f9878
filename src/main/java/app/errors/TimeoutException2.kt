/*
 * AppException subtype carrying a caller-supplied message that may be null.
 */
package app.errors

class TimeoutException2(message: String?) : AppException(message)
