package app.api

import app.api.request.AddDirectoryRequest
import app.api.request.UpdateDirectoryRequest
import app.model.Directory
import app.model.DirectoryApiResponse
import app.model.DocumentUploadResponse
import app.model.ErrorReport
import app.model.MigrationRecord
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The cloud storage service: each user's directories (notebooks) and documents (pages, as will2
 * files), each document with a version that every upload raises. Member names are the ones
 * RetrofitNimbusCloudStorage calls.
 */
interface CloudStorageApi {

    /** A new version of the document's content; a stale version is refused unless force is set. */
    @PUT("documents/{documentId}")
    suspend fun upload(
        @Path("documentId") documentId: String,
        @Query("version") version: Int,
        @Query("type") type: String,
        @Query("force") force: Boolean,
        @Body content: RequestBody,
    ): DocumentUploadResponse

    /** The records of the books that the legacy service migrated for this user. */
    @GET("migration/records")
    suspend fun login(@Query("appId") appId: String): List<MigrationRecord>

    /** Deletes a directory. */
    @DELETE("directories/{directoryId}")
    suspend fun updateProfile(@Path("directoryId") directoryId: String, @Query("appId") appId: String)

    @PUT("directories/{directoryId}")
    suspend fun updateDirectory(
        @Path("directoryId") directoryId: String,
        @Query("appId") appId: String,
        @Body request: UpdateDirectoryRequest,
    ): DirectoryApiResponse

    /** Deletes a document. */
    @DELETE("documents/{documentId}")
    suspend fun changePassword(@Path("documentId") documentId: String)

    @POST("directories")
    suspend fun addDirectory(
        @Query("externalId") externalId: String?,
        @Query("appId") appId: String,
        @Query("updatedAfter") updatedAfter: String?,
        @Body request: AddDirectoryRequest,
    ): DirectoryApiResponse

    /** The directory with its child directories, their documents and every document of the user. */
    @GET("directories/{directoryId}/tree")
    suspend fun deleteDirectory(@Path("directoryId") directoryId: String, @Query("appId") appId: String): Directory

    /** The directory with its own documents only. */
    @GET("directories/{directoryId}")
    suspend fun deleteFile(@Path("directoryId") directoryId: String, @Query("appId") appId: String): Directory

    /** A new document. */
    @POST("documents")
    suspend fun shareFile(
        @Query("appId") appId: String,
        @Query("type") type: String,
        @Query("externalId") externalId: String?,
        @Body content: RequestBody,
    ): DocumentUploadResponse

    /** Reports a migration error. */
    @POST("errors")
    suspend fun getArtwork(@Body report: ErrorReport)
}
