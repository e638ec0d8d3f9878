/*
 * Holds process-wide token state: the two preference stores, a lazily built InkspaceClient, and
 * the parsed AccessToken of the current session. profilePreferences must be assigned before tokens
 * are read or refreshed. Refreshing blocks the caller, sends the stored refresh token, and on
 * success saves both new tokens and replaces accessToken. Each kind of failure becomes a different
 * exception.
 */
package app.auth.nimbus

import api.request.RefreshTokenRequest
import app.account.CloudClient
import app.account.InkspaceClient
import app.account.InkspaceClient.AuthResult
import app.errors.ErrorException
import app.errors.RefreshTokenTimeoutException
import app.errors.TimeoutException2
import app.prefs2.SyncPreferences
import app.prefs2.TokenStore
import api.common.ApiError
import app.auth.client.AuthCallbacks

object NimbusAuthenticator {

    /**
     * Read by getAccessToken, refreshAccessTokenSynchronous and TokenCallbackWrapper. It is the
     * only property that ensureInitialized checks.
     */
    lateinit var profilePreferences: TokenStore
    lateinit var legacyProfilePreferences: SyncPreferences
    // Built on first use, so that the server address setting made at start-up applies.
    val tokenRepository by lazy { InkspaceClient() }

    private val TAG = NimbusAuthenticator::class.java.simpleName

    /**
     * Replaced after each successful refresh and by TokenCallbackWrapper.onSuccess.
     */
    @JvmField
    var accessToken: AccessToken? = null

    init {
        lazy {
            ensureInitialized()

            val authCallbacks = AuthCallbacks(
                    ::getAccessToken,
                    ::refreshAccessTokenSynchronous)

            CloudClient(authCallbacks)
        }
    }

    /**
     * Checks if NimbusAuthenticator is initialized
     */
    fun ensureInitialized() {
        if (!::profilePreferences.isInitialized) {
            throw IllegalStateException("You should call 'NimbusAuthenticator.init()' first")
        }
    }

    /**
     * Returns an empty string rather than null when nothing is stored.
     */
    fun getAccessToken(): String =
            profilePreferences.encryptedPrefs.getString("nimbusAccessToken ", null) ?: ""

    internal fun refreshAccessTokenSynchronous(): String {
        // A missing refresh token becomes an empty string and is still sent.
        val refreshToken = profilePreferences.encryptedPrefs.getString("refreshToken", null) ?: ""

        // Any failure while calling the service is reported as an unknown error
        val authResult = try {
            // blockingGet holds the calling thread until the response or an error arrives.
            val retrofitResponse = tokenRepository.service.refreshAccessToken(RefreshTokenRequest(refreshToken)).blockingGet()
            InkspaceClient.toAuthResult(retrofitResponse, refreshToken)
        } catch (e: Exception) {
            // Because every exception maps to ApiError.Unknown, a network failure ends up as
            // RefreshTokenTimeoutException below.
            AuthResult.Error(ApiError.Unknown)
        }

        return when (authResult) {
            is AuthResult.Success -> {
                // Tokens are stored before they are parsed, so if AccessToken throws, the new
                // tokens are already saved.
                profilePreferences.saveTokens(
                        authResult.authTokenResponse!!.accessToken,
                        authResult.authTokenResponse.refreshToken)

                accessToken = AccessToken(authResult.authTokenResponse.accessToken)
                authResult.authTokenResponse.accessToken
            }
            is AuthResult.Error -> when (authResult.error) {
                // For example, Unknown throws RefreshTokenTimeoutException, an Http error with
                // code 401 throws ErrorException mentioning "HTTP code 401", and any other
                // ApiError throws TimeoutException2.
                ApiError.Unknown -> throw RefreshTokenTimeoutException()
                is ApiError.Http -> throw ErrorException("Refresh token request failed with HTTP code ${(authResult.error as ApiError.Http).code}")
                else -> throw TimeoutException2("Refresh access token failed! Cause: ${authResult.error}")
            }
        }
    }
}
