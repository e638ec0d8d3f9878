/*
 * Gson request body that sends a nullable refresh token under the JSON key "refreshToken".
 */
package api.request

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refreshToken") private val refreshToken: String?
)
