/*
 * Holds one OkHttpClient, built on the first access of httpClient.
 */
package auth2

import okhttp3.OkHttpClient

object AccessTokenModule {

    val httpClient: Lazy<OkHttpClient> = lazy {
        OkHttpClient()
    }
}
