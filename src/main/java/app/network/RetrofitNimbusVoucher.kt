/*
 * Claims a promo code by wrapping the four strings in a ClaimPromoCodeRequest and sending it
 * through a VoucherApi client at "vouchers/voucher/", built with no token provider, inside
 * submitRequest.
 */
package app.network

import app.api.VoucherApi
import app.api.request.ClaimPromoCodeRequest
import app.network.RetrofitUtils.Companion.submitRequest as call

class RetrofitNimbusVoucher() {
  private val voucherApi = NetworkClient.createService(
    "vouchers/voucher/",
    null,
    VoucherApi::class.java
  )

  suspend fun claimPromoCode(
    hardwareId: String,
    hardwareName: String,
    promocode: String,
    platform: String,
  ) = call {
    voucherApi.claimPromoCode(
      ClaimPromoCodeRequest(
        hardwareId,
        hardwareName,
        promocode,
        platform
      ),
    )
  }

}
