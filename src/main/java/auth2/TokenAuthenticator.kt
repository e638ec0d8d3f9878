package auth2

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import app.errors.AppException
import app.errors.TimeoutException2

class TokenAuthenticator(
    private val tokenProvider: AccessTokenProvider,
    private val onAuthError: ((AppException) -> Unit)? = null,
) : Authenticator {
    // AppException may be thrown while refreshing the token

    override fun authenticate(route: Route?, response: Response): Request? {
        // Read before taking the lock, so a different value after waiting means another thread
        // already refreshed the token.
        val oldToken = tokenProvider.getToken()

        synchronized(this) {
            val newToken = tokenProvider.getToken()

            // Only requests rebuilt by withBearerToken carry this tag; giving up here stops an
            // endless refresh-and-retry loop.
            if (response.request.tag() == RETRIED_REQUEST_HEADER) {
                // the request was already retried with a refreshed token and still failed
                @Suppress("MaxLineLength")
                onAuthError?.invoke(TimeoutException2("Access token refreshed, but request still fails."))
                return null
            }

            if (null != newToken && oldToken != newToken) {
                // someone else acquired the new token and we can retry
                return withBearerToken(response.request, newToken)
            } else {
                // Refreshing inside the lock lets one thread refresh at a time; a null token or an
                // AppException returns null, so the request is not retried.
                return try {
                    val updatedToken = tokenProvider.refreshToken()
                    if (null != updatedToken) {
                        // current token is invalid, we can retry with newly obtained
                        withBearerToken(response.request, updatedToken)
                    } else null
                } catch (e: AppException) {
                    onAuthError?.invoke(e)
                    null
                }
            }
        }
    }

    companion object {
        // special tag used to identify that the request is already attempted to be resent with new auth token
        private const val RETRIED_REQUEST_HEADER: String = "Request-Retried"

        /**
         * The retry marker is a request tag, not a header, so it stays local and is never sent to
         * the server.
         */
        private fun withBearerToken(request: Request, bearerToken: String): Request {
            return request.newBuilder().apply {
                header("Authorization", "Bearer $bearerToken")
                // add special tag marking the request as retried
                tag(RETRIED_REQUEST_HEADER)
            }.build()
        }
    }
}
