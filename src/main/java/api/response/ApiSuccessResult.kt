package api.response

/**
 * Body of a successful login, register or refresh-access-token call. The Beijing token and id
 * come only for accounts that have one.
 */
data class ApiSuccessResult(
    val accessToken: String = "",
    val refreshToken: String = "",
    val beijingToken: String? = null,
    val beijingId: String? = null,
)
