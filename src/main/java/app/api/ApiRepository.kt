/*
 * Builds one Retrofit client for the payment server and exposes its payment and
 * purchase-registration APIs. The base address goes through ServerAddress.resolve; every request
 * passes the given interceptors, and the authenticator answers refused requests.
 */
package app.api

import app.network.ServerAddress
import app.store.PaymentApi
import app.store.RegisterApi
import com.google.gson.GsonBuilder
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The vendor's payment server: its payment and purchase-registration endpoints, called with the
 * signed-in user's token (the authenticator refreshes it, the interceptors add it).
 */
class ApiRepository(authenticator: Authenticator, vararg interceptors: Interceptor) {
    /**
     * Scalars comes before Gson so plain string bodies are not parsed as JSON, and the lenient
     * Gson accepts loosely formed JSON.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ServerAddress.resolve(BASE_URL))
        .client(OkHttpClient.Builder().authenticator(authenticator).apply {
            // Interceptors are added in the order given, so each sees the request after the
            // earlier ones.
            interceptors.forEach { addInterceptor(it) }
        }.build())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * Both APIs share this one client with its authenticator and interceptors.
     */
    val paymentApi: PaymentApi = retrofit.create(PaymentApi::class.java)
    val registerApi: RegisterApi = retrofit.create(RegisterApi::class.java)

    companion object {
        private const val BASE_URL = "https://payment.cloud.example/"
    }
}
