package app.network

import android.net.Uri
import app.model.DirectoryApiResponse
import app.model.DocumentUploadResponse
import app.result.Result
import app.session.SessionToken
import java.io.InputStream

internal interface ApiService {

    object ApiServiceDefaults {

        /**
         * Passes null for locale and byCategory.
         */
        suspend fun fetchProductsWithDefaults(apiService: ApiService,
                                              country: String,
                                              params: Map<String, String>,
                                              skus: List<String>,
                                              filter: String? = null,
                                              owner: String? = null) : Result<DirectoryApiResponse> {

            // Arguments map by position: filter is sent as accessToken and owner as accountId, and
            // both default to null.
            return apiService.fetchProducts(country, null, null, params, skus, filter, owner)
        }
    }

    fun login(request: LoginRequest) : Any

    fun refresh(request: RefreshRequest) : Any

    fun createSession(country: String,
                      locale: String,
                      byCategory: Boolean?,
                      params : Map<String, String?>,
                      skus : List<String>,
                      accessToken: SessionToken) : Any

    suspend fun uploadImage(filename: String,
                    type: Int,
                    uri: Uri, overwrite: Boolean) : Result<DocumentUploadResponse>

    suspend fun downloadStream(url: Uri): app.result.Result<InputStream>

    suspend fun fetchProducts(country: String,
                              locale: String?,
                              byCategory: Boolean?,
                              params : Map<String, String>,
                              skus : List<String>,
                              accessToken: String?,
                              accountId: String?) : Result<DirectoryApiResponse>

    fun updateProfile(userId: String, body: ProfileUpdateRequest?) : Any

    suspend fun shareFile(uri: Uri, name: String) : Result<DocumentUploadResponse>

    suspend fun fetchArtwork(identifier: Int, format: String, token: String) : Result<fb.j_2>

    fun changePassword(userId: String, body: PasswordChangeRequest) : Any

    fun deleteItem(userId: String, value: Boolean, body: DeleteRequest) : Any
}
