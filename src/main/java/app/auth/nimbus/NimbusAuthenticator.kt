package app.auth.nimbus

import androidx.navigation.s_2
import api.request.RefreshTokenRequest
import app.account.CloudClient
import app.account.InkspaceClient
import app.account.InkspaceClient.AuthResult
import app.errors.ErrorException
import app.errors.RefreshTokenTimeoutException
import app.errors.TimeoutException2
import app.prefs2.SyncPreferences
import app.prefs2.TokenStore
import network.ApiError
import network.AuthCallbacks

/**
 * profilePreferences must be assigned before the client set up in init is used, or
 * ensureInitialized throws.
 */
object NimbusAuthenticator {

    lateinit var profilePreferences: TokenStore
    lateinit var legacyProfilePreferences: SyncPreferences
    private val tokenRepository = InkspaceClient()

    private val TAG = NimbusAuthenticator::class.java.simpleName

    @JvmField
    var accessToken: AccessToken? = null

    init {
        s_2.i {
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
    private fun ensureInitialized() {
        if (!::profilePreferences.isInitialized) {
            throw IllegalStateException("You should call 'NimbusAuthenticator.init()' first")
        }
    }

    /**
     * Returns an empty string when nothing is stored. The key ends with a space and is matched
     * exactly.
     */
    fun getAccessToken(): String =
            profilePreferences.prefs.getString("nimbusAccessToken ", null) ?: ""

    /**
     * A missing refresh token is sent as an empty string. On success both tokens are saved before
     * the parsed AccessToken is cached.
     */
    internal fun refreshAccessTokenSynchronous(): String {
        val refreshToken = profilePreferences.prefs.getString("refreshToken", null) ?: ""

        // Any failure while calling the service is reported as an unknown error
        val authResult = try {
            val retrofitResponse = tokenRepository.authService.refreshToken(RefreshTokenRequest(refreshToken)).b()
            InkspaceClient.toAuthResult(retrofitResponse, refreshToken)
        } catch (e: Exception) {
            AuthResult.Failure(ApiError.Unknown)
        }

        // HTTP failures throw ErrorException with the status code, and any other API error throws
        // TimeoutException2.
        return when (authResult) {
            is AuthResult.Success -> {
                profilePreferences.saveTokens(
                        authResult.token.accessToken,
                        authResult.token.refreshToken)

                // Tokens are already persisted here, even if parsing throws
                // InvalidAccessTokenException.
                accessToken = AccessToken(authResult.token.accessToken)
                authResult.token.accessToken
            }
            is AuthResult.Failure -> when (authResult.error) {
                ApiError.Unknown -> throw RefreshTokenTimeoutException()
                is ApiError.HttpError -> throw ErrorException("Refresh token request failed with HTTP code ${(authResult.error as ApiError.HttpError).code}")
                else -> throw TimeoutException2("Refresh access token failed! Cause: ${authResult.error}")
            }
        }
    }
}
