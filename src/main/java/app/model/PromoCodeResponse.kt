/*
 * Gson-mapped promo code check result: an isValid flag with an optional token, error text and
 * hardware name.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class PromoCodeResponse(
    @SerializedName("isValid")
    val isValid: Boolean,
    @SerializedName("token")
    val token: String?,
    @SerializedName("error")
    val error: String?,
    @SerializedName("hardwareName")
    val hardwareName: String?
)
