/*
 * Each test runs against a newly registered account on the local servers. storeASession signs up a
 * fresh address and saves the returned access and refresh tokens in NimbusAuthenticator's profile
 * preferences. refresh() then works on whatever tokens are stored. It must replace the access
 * token while keeping the same user, and it must throw AppException once the stored refresh token
 * is one the server rejects.
 */
package app.auth.nimbus

import androidx.test.core.app.ApplicationProvider
import app.errors.AppException
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.LocalServers
import java.util.UUID

/** Refreshing the stored session against the account server (NimbusAuthenticator). */
@RunWith(RobolectricTestRunner::class)
class SessionRefreshTest {
    private val refresh = RefreshAccessTokenReference(NimbusAuthenticator)

    @Before
    fun storeASession() {
        LocalServers.start()
        android.support.v4.media.ResourceParser.cloudService(ApplicationProvider.getApplicationContext())
        val tokens = NimbusAuthenticator.tokenRepository.service
            .register(SignUpRequest("refresh-${UUID.randomUUID()}@mail.example", "US", "en", "Grace", "Hopper", "Secret#2024x"))
            .blockingGet().body()!!
        NimbusAuthenticator.profilePreferences.saveTokens(tokens.accessToken, tokens.refreshToken)
    }

    @Test
    fun refreshStoresANewTokenOfTheSameUser() {
        val old = NimbusAuthenticator.getAccessToken()

        val renewed = refresh()

        assertNotEquals(old, renewed)
        assertEquals(renewed, NimbusAuthenticator.getAccessToken())
        // Both tokens must carry the same user id, so the refresh renewed the session rather than
        // switching users.
        assertEquals(AccessToken(old).userId, NimbusAuthenticator.accessToken?.userId)
    }

    @Test(expected = AppException::class)
    fun anExpiredSessionCannotBeRefreshed() {
        // The access token stays, but the refresh token becomes one the server never issued, so
        // refresh() has to fail.
        NimbusAuthenticator.profilePreferences.saveTokens(NimbusAuthenticator.getAccessToken(), "unknown")
        refresh()
    }
}
