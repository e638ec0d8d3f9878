/*
 * A local book failure that carries a required message and the exception that caused it.
 */
package app.cloud.nimbus

class LocalBookFailureException(message: String, t: Exception): LocalBookException(message, t)
