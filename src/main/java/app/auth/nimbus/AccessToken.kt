/*
 * Turns a compact JWS string into the user's id, rights and optional profile. It reads the token's
 * payload section, decodes it from URL-safe Base64 into UTF-8 JSON, and parses that into
 * auth.AccessToken. A malformed token, unparsable JSON, a blank uuid or an empty rights list each
 * abort construction with InvalidAccessTokenException.
 */
package app.auth.nimbus

import android.util.Base64
import auth.Profile
import network.InvalidAccessTokenException
import org.jose4j.jws.JsonWebSignature
import org.jose4j.lang.JoseException

/**
 * Class contains profile and rights get from access token.
 */
class AccessToken(jsonWebToken: String) {

    val rights: List<String>
    val userId: String
    val claims: Profile?

    init {
        // Get payload data
        val payload: String = try {
            val jws = JsonWebSignature()
            // Setting the compact form splits the token into its dot-separated parts. A string
            // without the expected parts raises JoseException here.
            jws.compactSerialization = jsonWebToken
            jws.encodedPayload
        } catch (e: JoseException) {
            throw InvalidAccessTokenException("Invalid access token payload data!")
        }.let {
            // URL_SAFE matches the base64url alphabet that JWS uses for each segment.
            Base64.decode(it, Base64.URL_SAFE).toString(Charsets.UTF_8)
        }

        // Parse payload into AccessToken
        val accessToken = try {
            com.google.gson.Gson().fromJson(payload, auth.AccessToken::class.java)
        } catch (e: com.google.gson.JsonParseException) {
            throw InvalidAccessTokenException("Invalid access token payload data!")
        }

        // Together with the rights check below, this means every constructed instance has a
        // non-blank userId and at least one right.
        if (accessToken.uuid.isNullOrBlank()) {
            throw InvalidAccessTokenException("Invalid access token payload data: empty uuid")
        }

        if (accessToken.rights.isNullOrEmpty()) {
            throw InvalidAccessTokenException("Invalid access token payload data: no rights")
        }

        // Only the profile may be missing, so claims is the one nullable property.
        this.claims = accessToken.profile
        this.rights = accessToken.rights
        this.userId = accessToken.uuid
    }
}
