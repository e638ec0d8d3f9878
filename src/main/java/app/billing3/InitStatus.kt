/*
 * Enumerates four statuses: not initialized, no error, expired session, server error.
 */
package app.billing3

enum class InitStatus {
    NOT_INITIALIZED,
    NO_ERROR,
    SESSION_EXPIRED,
    GENERAL_SERVER_ERROR
}
