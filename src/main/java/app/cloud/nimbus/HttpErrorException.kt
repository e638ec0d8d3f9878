/*
 * Wraps a Retrofit HTTP failure and reports its status code as the kind.
 */
package app.cloud.nimbus

class HttpErrorException(val statusCode: Int, t: retrofit2.HttpException) : TypedEntry(statusCode, "Http error!", t) {
    override val kind get() = statusCode
}
