/*
 * Sits between a token request and the caller's ApiCallback. Errors pass straight through. A
 * success first stores the new tokens, writes legacy values into SyncPreferences and rebuilds
 * NimbusAuthenticator.accessToken, and only then tells the delegate.
 */
package app.auth.nimbus

import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import api.response.ApiSuccessResult

class TokenCallbackWrapper(private val delegate: ApiCallback<ApiSuccessResult>) : ApiCallback<Any?> {

    override fun onError(error: ApiError, response: ApiResponse?) {
        delegate.onError(error, response)
    }

    override fun onSuccess(result: Any?) {
        // A result of any other type throws ClassCastException.
        val tokens = result as ApiSuccessResult

        NimbusAuthenticator.profilePreferences.saveTokens(
                tokens.accessToken,
                tokens.refreshToken)

        NimbusAuthenticator.legacyProfilePreferences.prefs.edit().putString("jsonWebToken", "LEGACY_TOKEN_NOT_SUPPORTED").apply()
        val accessToken = tokens.beijingToken
        if (accessToken != null) {
            val userId = tokens.beijingId
            if (userId != null) {
                // The legacy token is written only when both the token and its id are present.
                NimbusAuthenticator.legacyProfilePreferences.prefs.edit().putString("bejingToken", accessToken).apply()
                NimbusAuthenticator.legacyProfilePreferences.prefs.edit().putInt("beijingId", userId.toInt()).apply()
            }
        }
        // If the token cannot be parsed, this throws and the delegate is never told of success.
        NimbusAuthenticator.accessToken = AccessToken(tokens.accessToken)

        delegate.onSuccess(tokens)
    }
}
