/*
 * Open base exception whose message is set at construction; subclasses cannot override it.
 */
package app.errors

open class AppException(final override val message: String? = null) : Exception(message)
