package app.net

import app.net.callback.DeferredCallAdapterFactory
import auth2.AccessTokenModule
import auth2.BearerTokenInterceptor
import auth2.TokenAuthenticator
import auth2.TokenProvider
import java.util.concurrent.TimeUnit

object ServiceFactory {

    @JvmField
    val httpClient: h5.j_2 = h5.k_2().apply { i = true }.a()

    @JvmStatic
    fun <T : Any> createService(
        baseUrl: String,
        authBaseUrl: String?,
        tokenProvider: TokenProvider?,
        clazz: Class<out T>?,
        logLevel: Level?
    ): T {
        val okBuilder = AccessTokenModule.tokenProviderLazy.value.c()

        // set up timeout
        okBuilder.c(180L, TimeUnit.SECONDS)
        okBuilder.b(10L, TimeUnit.SECONDS)

        // set up logging interceptor
        if (logLevel != null) {
            okBuilder.a(lc.b_2().apply {
                this.b = when (logLevel) {
                    Level.NONE -> 1
                    Level.BASIC -> 2
                    Level.HEADERS -> 3
                    Level.BODY -> 4
                }
            })
        }

        if (tokenProvider != null) {
            okBuilder.a(BearerTokenInterceptor(tokenProvider))
            okBuilder.g = TokenAuthenticator(tokenProvider, null)
        }

        return buildService(baseUrl, authBaseUrl, zb.v_2(okBuilder), clazz)
    }

    @JvmStatic
    fun <T : Any> buildService(
        baseUrl: String,
        authBaseUrl: String?,
        okHttpClient: zb.v_2?,
        clazz: Class<out T>?
    ): T {
        val retrofitBuilder = hd.a0_2.b_2()
        retrofitBuilder.a(baseUrl + authBaseUrl)
        // converter factories
        retrofitBuilder.d.add(kd.k_2())
        retrofitBuilder.d.add(jd.a_2.c(httpClient))
        // call adapter factories
        retrofitBuilder.e.add(DeferredCallAdapterFactory(0))
        retrofitBuilder.e.add(id.h(null))
        retrofitBuilder.b = okHttpClient

        return retrofitBuilder.b().b(clazz)
    }

}
