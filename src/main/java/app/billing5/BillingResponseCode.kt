package app.billing5

/**
 * Response codes of billing requests.
 */
enum class BillingResponseCode {
    DISCONNECTED,
    /** Success */
    OK,
    /**
     * The no-argument result constructors default to this code.
     */
    ERROR,
    UNAUTHORIZED,
    /** Payment was cancelled by the user.*/
    USER_CANCELED
}
