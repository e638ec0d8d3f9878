package app.cloud.nimbus

class HttpErrorException(val statusCode: Int, t: hd.h) : TypedEntry(statusCode, "Http error!", t) {
    /**
     * The kind is the actual status code, not a fixed value.
     */
    override fun getKind() = statusCode
}
