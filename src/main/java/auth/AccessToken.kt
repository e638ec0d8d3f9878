/*
 * Holds access token claims that Gson maps from their JSON keys, with the user profile and granted
 * rights.
 */
package auth

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Absent claims stay null, or 0 for exp.
 */
data class AccessToken(
    @field:JsonKey(value = "sub")
    val uuid: String? = null,
    @field:JsonKey(value = "ext-sub")
    val gigiyaId: String? = null,
    @field:JsonKey("profile")
    val profile: Profile? = null,
    @field:JsonKey("region")
    private val region: String? = null,
    @field:JsonKey("iss")
    private val issuer: String? = null,
    @field:JsonKey("exp")
    val expirationDate: Long = 0,
    @field:JsonKey("rights")
    val rights: List<String>? = null
)
