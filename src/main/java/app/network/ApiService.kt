/*
 * Declares the suspending network calls for server migration, directories and document upload or
 * download, each returning its outcome wrapped in a Result. The nested defaults object maps a
 * product fetch onto addDirectory, so callers can leave the filter and owner arguments out.
 * Parameter names do not always match the values passed: the defaults helper sends a country code
 * in as the directory path.
 */
package app.network

import android.net.Uri
import app.model.DirectoryApiResponse
import app.model.DocumentUploadResponse
import app.result.Result
import app.model.Directory
import app.model.DirectoryInfo
import app.model.MigrationRecord
import java.io.InputStream

interface ApiService {

    object ApiServiceDefaults {

        /**
         * Both filter and owner default to null, so the shortest call passes only the service,
         * country, params and skus.
         */
        suspend fun fetchProductsWithDefaults(apiService: ApiService,
                                              country: String,
                                              params: Map<String, String>,
                                              skus: List<String>,
                                              filter: String? = null,
                                              owner: String? = null) : Result<DirectoryApiResponse> {

            // Arguments map by position: country becomes path, filter becomes updatedAfter and
            // owner becomes accessId, while name and immersive are always null. For example,
            // fetchProductsWithDefaults(api, "US", p, s) calls addDirectory("US", null, null, p,
            // s, null, null).
            return apiService.addDirectory(country, null, null, params, skus, filter, owner)
        }
    }

    suspend fun requestServerMigration() : Result<Unit>

    suspend fun getMigrationRecords() : Result<List<MigrationRecord>>

    suspend fun updateDirectory(cloudEmail: String,
                      displayName: String,
                      flag: Boolean?,
                      metadata : Map<String, String>,
                      list : List<String>) : Result<DirectoryInfo>

    suspend fun updateWill2Document(s: String,
                    i: Int,
                    uri: Uri, flag: Boolean) : Result<DocumentUploadResponse>

    suspend fun getDocumentStream(uri: Uri): app.result.Result<InputStream>

    /**
     * Every parameter is nullable, which the defaults helper above relies on when it passes null
     * for name and immersive.
     */
    suspend fun addDirectory(path: String?,
                              name: String?,
                              immersive: Boolean?,
                              metadata : Map<String, String>?,
                              list : List<String>?,
                              updatedAfter: String?,
                              accessId: String?) : Result<DirectoryApiResponse>

    suspend fun deleteDirectory(s: String) : Result<Unit>

    suspend fun addWill2Document(uri: Uri, s: String?) : Result<DocumentUploadResponse>

    suspend fun logMigrationError(imageId: Int, osName: String, deviceModel: String) : Result<Unit>

    suspend fun deleteDocument(oldPassword: String) : Result<Unit>

    suspend fun getDirectory(cloudEmail: String?, flag: Boolean) : Result<Directory>
}
