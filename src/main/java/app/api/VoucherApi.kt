package app.api

import app.api.request.ClaimPromoCodeRequest
import app.model.PromoCodeResponse
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The voucher service, which checks a promo code for this device.
 */
interface VoucherApi {
    @POST("claim")
    suspend fun claimPromoCode(@Body request: ClaimPromoCodeRequest): PromoCodeResponse
}
