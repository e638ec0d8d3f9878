/*
 * Builds Retrofit service proxies on top of a shared OkHttp client. Each call to createService
 * derives a new client from that shared one and applies the timeouts. When a token provider is
 * given, it also adds bearer-token handling. It then wires a base URL, converters and call
 * adapters into a Retrofit instance and returns the proxy for the requested interface.
 */
package app.network

import app.net.callback.DeferredCallAdapterFactory
import auth2.AccessTokenModule
import auth2.AccessTokenProvider
import auth2.BearerTokenInterceptor
import auth2.TokenAuthenticator
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

internal object NetworkClient {

    /**
     * This lenient Gson instance serves as the JSON converter for every service built here.
     * Despite the field name, it is a JSON parser and not an HTTP client.
     */
    @JvmField
    val httpClient: Gson = GsonBuilder().apply { setLenient() }.create()

    fun <T> createService(urlPrefix: String?,
                      tokenProvider: AccessTokenProvider? = null,
                      clazz: Class<T>,
                      baseUrl: String = ServerAddress.resolve("https://cloud.example/"),
                      connectTimeout: Long = 30L,
                      readTimeout: Long = 180L) : T {

        // OkHttp's newBuilder starts from the shared client's settings, so the timeouts and
        // interceptors set here change only the copy.
        val retrofitBuilder = AccessTokenModule.httpClient.value.newBuilder().apply {
            readTimeout(readTimeout, TimeUnit.SECONDS)
            connectTimeout(connectTimeout, TimeUnit.SECONDS)

            // The interceptor and authenticator are attached only when a provider is given, so
            // services built without one send unauthenticated requests.
            if(tokenProvider != null) {
                addInterceptor(BearerTokenInterceptor(tokenProvider))
                authenticator(TokenAuthenticator(tokenProvider, null))
            }
        }
        val client = retrofitBuilder.build()

        val retrofit = Retrofit.Builder().apply {
            // Retrofit requires the resulting base URL to end in '/'. With the default base,
            // urlPrefix must therefore be empty or itself end with a slash.
            baseUrl(baseUrl + urlPrefix)
            // Retrofit tries converters in registration order. Scalars therefore handles String
            // and primitive bodies before Gson is asked to handle the rest.
            addConverterFactory(ScalarsConverterFactory.create())
            addConverterFactory(GsonConverterFactory.create(httpClient))
            // Call adapters are also tried in order, so the deferred adapter gets first claim on a
            // return type and RxJava2 gets the remainder.
            addCallAdapterFactory(DeferredCallAdapterFactory(0))
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            client(client)
        }.build()

        return retrofit.create(clazz)
    }
}
