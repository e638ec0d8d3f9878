/*
 * Passes the message and the original UnknownHostException on to LocalBookException.
 */
package app.cloud.nimbus

import java.net.UnknownHostException

class NoHostException(message: String, t: UnknownHostException) : LocalBookException(message, t)
