package app.billing5

/**
 * Data class containing the access token of the billing user.
 */
data class BillingUser(
        var accessToken: String?
)
