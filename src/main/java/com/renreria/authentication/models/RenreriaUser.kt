/*
 * Builds a user by decoding and validating a token's payload once, at construction, and then
 * exposes its claims through read-only properties. hasRight and the beijing properties read from
 * userPreferences rather than the token, so hasRight can disagree with the rights list. Both
 * expiry checks convert second-based claims to milliseconds and compare them with the current
 * clock.
 */
package com.renreria.authentication.models

import android.util.Base64
import b.a.c.e.a
import b.d.c.b0.c
import b.d.c.j_2
import b.d.c.w
import n.w.g_2
import java.util.concurrent.TimeUnit

/**
 * A Renreria user whose data is decoded from the payload of a JSON web token.
 */
class RenreriaUser(val jsonWebToken: String, val userPreferences: a) {
    /**
     * Decoded eagerly, so a malformed or rejected token makes the constructor throw UserException
     * and no instance exists.
     */
    private val accessToken = decodeToken(jsonWebToken)

    companion object {
        /*
         * The Audience for the JWT
         */
        const val AUDIENCE = "inkspace"

        /*
         * The Issuer for the JWT
         */
        const val ISSUER = "iams"

        // Returned unchanged by subscriptionStore, whatever the token holds.
        const val STORE = "wacomstore"

        // Errors
        const val INVALID_TOKEN_PAYLOAD = "Invalid access token payload data!"

        // The specific reason is appended after a space, giving for example "Invalid access token
        // payload data: issuer mismatch".
        const val INVALID_TOKEN_PAYLOAD_DATA = "Invalid access token payload data:"
    }

    /*
     * Decodes the URL-safe Base64 payload of the token and checks its uuid, issuer, audience and rights.
     */
    private fun decodeToken(jsonWebToken: String): AccessToken {
        val payload: String
        try {
            val jws = q.a.e.a()
            jws.a(jsonWebToken)
            // The payload segment is decoded with the URL-safe Base64 alphabet and read as UTF-8
            // text.
            payload = String(Base64.decode(jws.a(), Base64.URL_SAFE), Charsets.UTF_8)
        } catch (exception: q.a.g.a) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        }

        // A parse failure of type w gets the same message as a decode failure, so callers cannot
        // tell the two apart.
        val token = try {
            j_2().a(payload, AccessToken::class.java)
        } catch (exception: w) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        }

        // The checks run in order and the first failure wins, so a token that fails several checks
        // reports only the earliest one.
        if (g_2.b(token.uuid)) {
            throw UserException(INVALID_TOKEN_PAYLOAD_DATA + " empty uuid")
        }

        if (token.issuer != ISSUER) {
            throw UserException(INVALID_TOKEN_PAYLOAD_DATA + " issuer mismatch")
        }

        if (token.audience != AUDIENCE) {
            throw UserException(INVALID_TOKEN_PAYLOAD_DATA + " audience mismatch")
        }

        // Rejecting an empty list means that rights is never empty on a constructed user.
        if (token.rights.isEmpty()) {
            throw UserException(INVALID_TOKEN_PAYLOAD_DATA + " no rights")
        }

        return token
    }

    val id: String get() = accessToken.uuid

    val subscriptionStore: String get() = STORE

    /**
     * This is always false and does not depend on the token.
     */
    val isInkspacePlus: Boolean get() = false

    val userFirstName: String get() = accessToken.userFirstName

    val userLastName: String get() = accessToken.userLastName

    val email: String get() = accessToken.email

    /**
     * For example, an exp of 1000 seconds becomes 1,000,000 ms. The comparison is strict, so a
     * session whose expiry equals the current time still counts as valid.
     */
    fun hasLoginSessionExpired(): Boolean {
        return TimeUnit.SECONDS.toMillis(accessToken.expirationDate) < System.currentTimeMillis()
    }

    /**
     * The comparison uses the right's wire string, for example INK_TO_RICH_TEXT matches
     * "INK-TO-HTML".
     */
    fun hasRight(right: Right): Boolean {
        return userPreferences.a_4.contains(right.toString())
    }

    val refreshExpirationDate: Long
        get() = TimeUnit.SECONDS.toMillis(accessToken.refreshExpirationDate)

    fun hasUpdatedUserInfoExpired(): Boolean {
        // This uses the refresh expiry, not exp, so it can stay false after the login session has
        // expired.
        return refreshExpirationDate < System.currentTimeMillis()
    }

    val rights: List<String> get() = accessToken.rights

    override fun toString(): String {
        return accessToken.toString()
    }

    /**
     * The value is null when the key has never been stored.
     */
    val beijingToken: String?
        get() = userPreferences.d_4.getString("bejingToken", null)

    /**
     * The value is -1 when no id has been stored.
     */
    val beijingUserId: Int
        get() = userPreferences.d_4.getInt("beijingId", -1)

    /**
     * The list of Rights for a [RenreriaUser].
     */
    enum class Right(private val value: String) {
        // Ink Transformations
        INK_TO_PLAIN_TEXT("INK-TO-FORMATLESS-TEXT"),
        INK_TO_RICH_TEXT("INK-TO-HTML"),
        INK_TO_DOC("INK-TO-DOC"),
        INK_TO_VIDEO("INK-TO-VIDEO"),

        // Search
        SEARCH_TEXT("SEARCH-TEXT"),

        // Export
        EXPORT_AS_SVG("WILL-TO-SVG"),
        EXPORT_AS_PSD("WILL-TO-PSD"),
        EXPORT_AS_PNG("WILL-TO-PNG"),
        EXPORT_AS_JPG("WILL-TO-JPG"),

        // Real time collaboration
        REAL_TIME_COLLABORATION("RTC"),

        // Sync Notes
        SYNC_NOTES("SYNC-NODES"),

        // Storage
        STORAGE_5GB("STORAGE-5GB"),
        STORAGE_50GB("STORAGE-50GB"),
        STORAGE_150GB("STORAGE-150GB");

        // Returns the wire value instead of the constant name, which is what hasRight relies on.
        override fun toString(): String {
            return value
        }
    }

    /**
     * The claims carried in the access token payload.
     */
    data class AccessToken(
        @c("sub") val uuid: String,
        @c("given_name") val userFirstName: String,
        @c("family_name") val userLastName: String,
        @c("email") val email: String,
        @c("country") val country: String,
        @c("iss") val issuer: String,
        @c("aud") val audience: String,
        @c("exp") val expirationDate: Long,
        @c("refreshexp") val refreshExpirationDate: Long,
        @c("rights") val rights: List<String>,
    )

    /**
     * decodeToken throws this for every decoding and validation failure.
     */
    class UserException(message: String) : Exception(message)
}
