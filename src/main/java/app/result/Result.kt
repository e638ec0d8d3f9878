/*
 * Outcome of a Retrofit call: a value, an HTTP error response, an unknown host, or another
 * exception.
 */
package app.result

import retrofit2.HttpException as h
import java.net.UnknownHostException

sealed class Result<out T> {
    class UnknownHostError(val e: UnknownHostException) : Result<Nothing>()
    class ExceptionError(val e: Exception) : Result<Nothing>()
    class Failure(val httpResponse: h) : Result<Nothing>()
    class Success<out T>(val value: T) : Result<T>()

}
