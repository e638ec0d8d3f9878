package app.network

import auth2.AccessTokenModule
import auth2.BearerTokenInterceptor
import auth2.HttpClientProvider
import auth2.TokenAuthenticator
import java.util.concurrent.TimeUnit

internal object NetworkClient {

    /**
     * Exposed as a plain static field to Java callers.
     */
    @JvmField
    val httpClient: h5.j_2 = h5.k_2().apply { i = true }.a()

    fun createService(baseUrl: String = "https://cloud.example/",
                      urlPrefix: String?,
                      tokenProvider: AccessTokenModule? = null,
                      clazz: Class<*>,
                      connectTimeout: Long = 30L,
                      readTimeout: Long = 180L) : Any {

        // Both timeouts are in seconds; the defaults are 180 for reading and 30 for connecting.
        val retrofitBuilder = (HttpClientProvider.Companion.get() as zb.v_2).c().apply {
            c(readTimeout, TimeUnit.SECONDS)
            b(connectTimeout, TimeUnit.SECONDS)

            // Without a token provider, requests get no bearer interceptor and no authenticator.
            if(tokenProvider != null) {
                a(BearerTokenInterceptor(tokenProvider))
                g = TokenAuthenticator(tokenProvider, null)
            }
        }
        val client = zb.v_2(retrofitBuilder)

        val retrofit = hd.a0_2.b_2().apply {
            a(urlPrefix + baseUrl)
            d.add(kd.k_2())
            d.add(jd.a_2.c(httpClient))
            e.add(p5.c_2(0))
            e.add(id.h(null))
            b = client
        }.b()

        return retrofit.b(clazz)
    }
}
