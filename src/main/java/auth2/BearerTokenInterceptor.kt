package auth2

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds new header "Authorization : Bearer $token", where $token corresponds with current access token.
 */
class BearerTokenInterceptor(private val tokenProvider: AccessTokenProvider) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val modifiedRequestBuilder = request.newBuilder().apply {
            // header() replaces any existing Authorization value instead of adding a second one.
            header("Authorization", "Bearer ${tokenProvider.getToken()}")
            method(request.method, request.body)
        }
        return chain.proceed(modifiedRequestBuilder.build())
    }
}
