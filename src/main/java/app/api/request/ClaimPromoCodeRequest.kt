package app.api.request

/**
 * platform and applicationName have fixed defaults, and every other field is null unless given.
 */
data class ClaimPromoCodeRequest(
    @i5.b_2("promoCode") val promoCode: String? = null,
    @i5.b_2("hardwareId") val hardwareId: String? = null,
    @i5.b_2("hardwareName") val hardwareName: String? = null,
    @i5.b_2("platform") val platform: String = "Android",
    @i5.b_2("applicationName") val applicationName: String = "Bamboo Paper",
    @i5.b_2("correlationId") val correlationId: String? = null
)
