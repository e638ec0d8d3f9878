package app.auth.nimbus

/**
 * NimbusAuthenticator::getAccessToken as a function object.
 */
class GetAccessTokenReference(private val authenticator: NimbusAuthenticator) : () -> String {
    override fun invoke(): String = authenticator.getAccessToken()
}
