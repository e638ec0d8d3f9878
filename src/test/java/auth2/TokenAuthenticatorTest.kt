/*
 * A loopback HTTP server refuses every request whose bearer header does not name the accepted
 * token, and an OkHttp client with the interceptor and authenticator under test calls it. Each
 * test scripts the token provider's refresh. It then checks the final status, how many refreshes
 * ran, the headers the server saw in order, and which errors the authenticator reported.
 */
package auth2

import app.errors.AppException
import app.errors.RefreshTokenTimeoutException
import app.errors.TimeoutException2
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/** The bearer token and its refresh on a 401 (BearerTokenInterceptor, TokenAuthenticator). */
class TokenAuthenticatorTest {
    private lateinit var server: HttpServer
    /**
     * The server's state: the token it accepts and every Authorization header it received, in
     * arrival order. JUnit makes a new instance per test, so both start fresh each time.
     */
    private var acceptedToken = "fresh"
    private val seen = mutableListOf<String?>()

    /**
     * Counts each refresh and keeps a returned token as the current one; a refresh that returns
     * null leaves the token unchanged, and one that throws still counts.
     */
    private inner class Provider(var current: String, val onRefresh: () -> String?) : AccessTokenProvider {
        var refreshes = 0

        override fun getToken(): String? = current

        override fun refreshToken(): String? {
            refreshes++
            return onRefresh()?.also { current = it }
        }
    }

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // when the request URL is built.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization")
            seen.add(auth)
            // A content length of -1 sends the status with no body.
            exchange.sendResponseHeaders(if (auth == "Bearer $acceptedToken") 200 else 401, -1)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Builds a client where the interceptor adds the current token and the authenticator handles a
     * 401 by refreshing; any error the authenticator reports lands in the given list.
     */
    private fun call(provider: Provider, errors: MutableList<AppException>): Int {
        val client = OkHttpClient.Builder()
            .addInterceptor(BearerTokenInterceptor(provider))
            .authenticator(TokenAuthenticator(provider) { errors.add(it) })
            .build()
        val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/books").build()
        // use closes the response once its status code has been read.
        return client.newCall(request).execute().use { it.code }
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheRequestRetried() {
        val provider = Provider("stale") { "fresh" }
        val errors = mutableListOf<AppException>()

        assertEquals(200, call(provider, errors))
        assertEquals(1, provider.refreshes)
        assertEquals(listOf("Bearer stale", "Bearer fresh"), seen)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun aRefreshedTokenThatIsStillRefusedEndsTheRetries() {
        acceptedToken = "none"
        val provider = Provider("stale") { "fresh" }
        val errors = mutableListOf<AppException>()

        assertEquals(401, call(provider, errors))
        assertEquals(1, provider.refreshes)
        assertEquals(2, seen.size)
        // With the refreshed token also refused, the second 401 is not retried again: one refresh,
        // two requests, and a TimeoutException2 reported.
        assertTrue(errors.single() is TimeoutException2)
    }

    @Test
    fun aFailedRefreshReportsTheExpiredSessionWithoutRetrying() {
        val provider = Provider("stale") { throw RefreshTokenTimeoutException() }
        val errors = mutableListOf<AppException>()

        assertEquals(401, call(provider, errors))
        assertEquals(1, seen.size)
        assertTrue(errors.single() is RefreshTokenTimeoutException)
    }
}
