/*
 * Builds Retrofit service proxies on top of an OkHttp client derived from a shared base client.
 * createService copies that base client and sets timeouts. It adds a logging interceptor only when
 * a level is given, and adds a bearer-token interceptor plus an authenticator only when a token
 * provider is given. It then passes the built client to buildService. buildService registers
 * scalar and lenient Gson converters and deferred and RxJava2 call adapters, then creates the
 * proxy for the given interface class.
 */
package app.net

import app.net.callback.DeferredCallAdapterFactory
import auth2.AccessTokenModule
import auth2.AccessTokenProvider
import auth2.BearerTokenInterceptor
import auth2.TokenAuthenticator
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ServiceFactory {

    /**
     * Lenient Gson is shared by every service built here and accepts JSON that strict parsing
     * would reject.
     */
    @JvmField
    val httpClient: Gson = GsonBuilder().apply { setLenient() }.create()

    @JvmStatic
    fun <T : Any> createService(
        baseUrl: String,
        authBaseUrl: String?,
        tokenProvider: AccessTokenProvider?,
        clazz: Class<out T>?,
        logLevel: Level? = null
    ): T {
        // newBuilder copies the shared client's setup, so the timeouts and interceptors added
        // below do not change the base client.
        val okBuilder = AccessTokenModule.httpClient.value.newBuilder()

        // set up timeout
        okBuilder.readTimeout(180L, TimeUnit.SECONDS)
        okBuilder.connectTimeout(10L, TimeUnit.SECONDS)

        // set up logging interceptor
        if (logLevel != null) {
            okBuilder.addInterceptor(HttpLoggingInterceptor().apply {
                // Each of the caller's levels maps to the logging interceptor's level of the same
                // name.
                this.level = when (logLevel) {
                    Level.NONE -> HttpLoggingInterceptor.Level.NONE
                    Level.BASIC -> HttpLoggingInterceptor.Level.BASIC
                    Level.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
                    Level.BODY -> HttpLoggingInterceptor.Level.BODY
                }
            })
        }

        if (tokenProvider != null) {
            okBuilder.addInterceptor(BearerTokenInterceptor(tokenProvider))
            // The interceptor adds the token to each request; OkHttp calls the authenticator when
            // a response asks for authentication, such as a 401.
            okBuilder.authenticator(TokenAuthenticator(tokenProvider, null))
        }

        return buildService(baseUrl, authBaseUrl, okBuilder.build(), clazz)
    }

    @JvmStatic
    fun <T : Any> buildService(
        baseUrl: String,
        authBaseUrl: String?,
        okHttpClient: OkHttpClient?,
        clazz: Class<out T>?
    ): T {
        val retrofitBuilder = Retrofit.Builder()
        // Retrofit needs the joined base URL to end in "/"; otherwise baseUrl throws
        // IllegalArgumentException.
        retrofitBuilder.baseUrl(baseUrl + authBaseUrl)
        // converter factories
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create())
        // Retrofit tries converters in order, so String and primitive bodies go to the scalars
        // converter and everything else goes to Gson.
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(httpClient))
        // call adapter factories
        retrofitBuilder.addCallAdapterFactory(DeferredCallAdapterFactory(0))
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        okHttpClient?.let { retrofitBuilder.client(it) }

        // The class must be non-null here; a null throws NullPointerException.
        return retrofitBuilder.build().create(clazz!!)
    }

}
