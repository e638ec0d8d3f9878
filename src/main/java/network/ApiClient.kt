package network

import app.auth.client.AuthCallbacks
import app.network.ServerAddress
import auth2.BearerTokenInterceptor
import auth2.TokenAuthenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Base of the Retrofit clients of one server. The base URL goes through ServerAddress, so the
 * servers.base setting points it at this machine.
 */
open class ApiClient(val baseUrl: String) {

    /**
     * Builds the service with Gson bodies and RxJava 2 results. With auth callbacks each request
     * carries the bearer token, and a 401 refreshes it once.
     */
    fun <T> createService(client: ApiClient, service: Class<T>, callbacks: AuthCallbacks?, timeoutSeconds: Int): T {
        val http = OkHttpClient.Builder().connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        if (callbacks != null) {
            http.addInterceptor(BearerTokenInterceptor(callbacks))
            http.authenticator(TokenAuthenticator(callbacks))
        }
        return Retrofit.Builder()
            .baseUrl(ServerAddress.resolve(client.baseUrl))
            .client(http.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(service)
    }
}
