/*
 * Exception base with an integer kind and optional HTTP cause.
 */
package app.cloud.nimbus

import retrofit2.HttpException as h

abstract class TypedEntry(open val kind: Int, message: String?, cause: h?) :
  LocalBookException(message, cause)
