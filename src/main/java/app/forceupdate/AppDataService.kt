/*
 * Retrofit endpoint that returns the app-versions JSON body as a raw string.
 */
package app.forceupdate

import retrofit2.http.GET

interface AppDataService {
    @GET("app-versions.json")
    suspend fun fetchAppVersions(): String
}
