/*
 * Describes the JSON body of a promo-code claim for Gson. Every field may be left null except
 * platform and applicationName, which fall back to fixed strings when the caller passes nothing.
 */
package app.api.request

data class ClaimPromoCodeRequest(
    @com.google.gson.annotations.SerializedName("promoCode") val promoCode: String? = null,
    @com.google.gson.annotations.SerializedName("hardwareId") val hardwareId: String? = null,
    @com.google.gson.annotations.SerializedName("hardwareName") val hardwareName: String? = null,
    @com.google.gson.annotations.SerializedName("platform") val platform: String = "Android",
    @com.google.gson.annotations.SerializedName("applicationName") val applicationName: String = "Bamboo Paper",
    @com.google.gson.annotations.SerializedName("correlationId") val correlationId: String? = null
)
