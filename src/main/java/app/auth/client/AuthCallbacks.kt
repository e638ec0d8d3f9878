package app.auth.client

import app.auth.nimbus.AccessToken
import auth2.AccessTokenProvider

/**
 * Hands the stored access token to the HTTP clients and refreshes it when the server refuses it.
 */
class AuthCallbacks(
    private val accessToken: () -> String,
    private val refreshAccessToken: () -> String,
) : AccessTokenProvider {

    fun getAccessToken(): String = accessToken()

    /** The subject of the current access token, or null without a valid one. */
    fun getUserId(): String? = try {
        AccessToken(accessToken()).userId
    } catch (e: RuntimeException) {
        null
    }

    override fun getToken(): String? = accessToken()

    override fun refreshToken(): String? = refreshAccessToken()
}
