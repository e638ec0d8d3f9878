package app.auth.nimbus

import android.util.Base64
import auth.Profile
import network.InvalidAccessTokenException

/**
 * Class contains profile and rights get from access token.
 */
class AccessToken(jsonWebToken: String) {

    val rights: List<String>
    val userId: String
    val claims: Profile

    init {
        // Get payload data
        val payload: String = try {
            val jws = xc.a_2()
            jws.b(jsonWebToken)
            jws.a()
        } catch (e: zc.a_2) {
            throw InvalidAccessTokenException("Invalid access token payload data!")
        }.let {
            // JWS payload segments use base64url encoding, hence URL_SAFE.
            Base64.decode(it, Base64.URL_SAFE).toString(xb.a_2.a)
        }

        // Parse payload into AccessToken
        val accessToken = try {
            // Payload parse failures are reported as InvalidAccessTokenException, like extraction
            // failures.
            h5.j_2().b(auth.AccessToken::class.java, payload)
        } catch (e: h5.u_2) {
            throw InvalidAccessTokenException("Invalid access token payload data!")
        }

        if (xb.k_2.v(accessToken.subject)) {
            throw InvalidAccessTokenException("Invalid access token payload data: empty uuid")
        }

        // A constructed AccessToken always carries at least one right.
        if (accessToken.rights.isEmpty()) {
            throw InvalidAccessTokenException("Invalid access token payload data: no rights")
        }

        this.claims = accessToken.profile
        this.rights = accessToken.rights
        this.userId = accessToken.subject
    }
}
