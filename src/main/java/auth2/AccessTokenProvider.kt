package auth2

/**
 * Source of the bearer token; refreshToken may throw AppException.
 */
interface AccessTokenProvider {
    fun getToken(): String?

    fun refreshToken(): String?
}
