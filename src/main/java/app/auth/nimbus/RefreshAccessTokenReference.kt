/*
 * Wraps the authenticator's blocking token refresh as a function that returns the new token.
 */
package app.auth.nimbus

/**
 * NimbusAuthenticator::refreshAccessTokenSynchronous as a function object.
 */
class RefreshAccessTokenReference(private val authenticator: NimbusAuthenticator) : () -> String {
    override fun invoke(): String = authenticator.refreshAccessTokenSynchronous()
}
