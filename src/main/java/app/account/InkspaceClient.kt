/*
 * Creates the AccountService endpoints on its base URL and turns their responses into outcomes.
 * handleResponse drives a callback and is used by the sign-in and sign-up handlers. toAuthResult
 * returns an AuthResult value instead. Both treat a body without a non-blank access token as an
 * empty response.
 */
package app.account

import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import api.response.ApiSuccessResult
import com.google.gson.Gson
import com.google.gson.JsonParseException
import network.ApiClient
import retrofit2.Response

class InkspaceClient : ApiClient("https://ink.vendor.example/") {

    val service = createService(this, AccountService::class.java, null, 13)

    companion object {
        private val keyBytes = "pChcbN*}y*T(QLqGIF|mhtROvdCzVrQV".toByteArray(Charsets.UTF_8)

        // A non-2xx response becomes a Server error carrying the parsed error body. A 2xx response
        // needs a body with a non-blank access token, or it gives EmptyResponse.
        fun handleResponse(client: InkspaceClient, response: Response<ApiSuccessResult>, callback: ApiCallback<ApiSuccessResult>) {
            val responseBody = response.body()
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()
                // The safe call means a response without an error body leaves rawData null instead
                // of throwing.
                val rawData = errorBody?.string()
                var error: ApiResponse? = null
                // A parse failure (JsonParseException) is swallowed, so the callback still fires, with a null
                // error.
                try {
                    val parser = Gson()
                    error = parser.fromJson(rawData, ApiResponse::class.java)
                } catch (e: JsonParseException) {
                }

                // Server is reported for every non-2xx status, whatever its code, unlike
                // toAuthResult, which tells 401 and 404 apart.
                callback.onError(ApiError.Server, error)
            } else {
                if (responseBody != null && responseBody.accessToken.isNotBlank()) {
                    callback.onSuccess(responseBody)
                } else
                    callback.onError(ApiError.EmptyResponse, null)
            }
        }

        // A non-2xx status is mapped first; a missing body or a blank token gives EmptyResponse.
        // 401 and 404 get their own errors, and other failures map to Http(code).
        fun toAuthResult(response: Response<ApiSuccessResult>, refreshToken: String): AuthResult =
            when (val body = response.body()) {
                // Example: a 500 with no body gives Http(500), and a 200 with no body gives
                // EmptyResponse.
                null,
                -> if (!response.isSuccessful) {
                    when (response.code()) {
                        401 -> AuthResult.Error(ApiError.Unauthorized)
                        404 -> AuthResult.Error(ApiError.NotFound)
                        else -> AuthResult.Error(ApiError.Http(response.code()))
                    }
                } else {
                    AuthResult.Error(ApiError.EmptyResponse)
                }
                else -> {
                    // The token check comes before the status check, so a 401 whose body has a
                    // blank token yields EmptyResponse rather than Unauthorized.
                    if (body.accessToken.isBlank()) {
                        AuthResult.Error(ApiError.EmptyResponse)
                    } else if (!response.isSuccessful) {
                        when (response.code()) {
                            401 -> AuthResult.Error(ApiError.Unauthorized)
                            404 -> AuthResult.Error(ApiError.NotFound)
                            else -> AuthResult.Error(ApiError.Http(response.code()))
                        }
                    } else {
                        AuthResult.Success(body)
                    }
                }
            }

    }

    /**
     * Result of toAuthResult; because it is sealed, a when over it needs only these two cases.
     * Success holds a nullable field, though toAuthResult only fills it with a non-null body.
     */
    sealed class AuthResult {
        data class Success(val authTokenResponse: ApiSuccessResult?) : AuthResult()
        data class Error(val error: ApiError) : AuthResult()
    }
}
