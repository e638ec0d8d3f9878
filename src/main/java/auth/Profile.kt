/*
 * User profile fields that Gson maps from JSON keys inside the access token; absent keys stay
 * null.
 */
package auth

import com.google.gson.annotations.SerializedName as JsonKey

data class Profile(
    @field:JsonKey("email")
    val email: String? = null,
    @field:JsonKey("firstName")
    val firstName: String? = null,
    @field:JsonKey("lastName")
    val lastName: String? = null,
    @field:JsonKey("country")
    private val country: String? = null
)
