package promo

/**
 * A voucher that the voucher service accepted: the device or user name it was claimed for, the
 * code, and the skus it unlocks.
 */
data class PromoRedemption(
    val name: String?,
    val promoCode: String?,
    val skus: List<String>
)
