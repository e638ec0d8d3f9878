package app.account

/**
 * Retrofit service of the cloud server that CloudClient builds; the account code calls none of its
 * requests.
 */
interface CloudService
