package app.api

import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Asks the legacy (zushi) service to move this user's books to the cloud storage.
 */
interface MigrationApi {
    @POST("migration/register")
    suspend fun register(@Query("appId") appId: String)
}
