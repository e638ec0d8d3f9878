/*
 * Implements ApiService by running each suspend method inside submitRequest (imported as call), so
 * every outcome comes back through that wrapper. Most storage calls go to a resolved base address
 * under "storage/". Migration registration goes through NetworkClient under "zushi/". The storage
 * and migration clients get the access token provider. The download client is built with its own
 * OkHttpClient instead. Many calls also pass the fixed appId.
 */
package app.network

import android.net.Uri
import app.api.CloudStorageApi
import app.api.DownloadApi
import app.api.MigrationApi
import app.api.request.AddDirectoryRequest
import app.api.request.UpdateDirectoryRequest
import app.model.Directory
import app.model.DirectoryApiResponse
import app.model.DirectoryInfo
import app.model.DocumentUploadResponse
import app.model.ErrorReport
import app.net.ServiceFactory
import app.network.RetrofitUtils.Companion.submitRequest as call
import app.result.Result
import androidx.core.net.toFile
import auth2.AccessTokenProvider
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.InputStream
import java.util.concurrent.TimeUnit

class RetrofitNimbusCloudStorage(
  accessTokenProvider: AccessTokenProvider,
) : ApiService {

  private val storageApi = ServiceFactory.createService(
    ServerAddress.resolve("https://cloud.example/"),
    "storage/",
    accessTokenProvider,
    CloudStorageApi::class.java
  )

  private val migrationApi =
    NetworkClient.createService(
      "zushi/",
      accessTokenProvider,
      MigrationApi::class.java
    )

  private val appId = "YOUR_APP_ID"
  private val appVersion = "1.14.4"

  /**
   * Unlike the other clients, this one gets no access token provider; a fresh OkHttpClient sets a
   * 30-second read timeout and a 10-second connect timeout.
   */
  private val downloadApi =
    ServiceFactory.buildService(
      ServerAddress.resolve("https://cloud.example/"),
      "storage/",
      OkHttpClient().newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build(),
      DownloadApi::class.java
    )
  // migration

  override suspend fun requestServerMigration() = call {
    migrationApi.register(appId)
  }

  override suspend fun updateWill2Document(
    s: String,
    i: Int,
    uri: Uri,
    flag: Boolean
  ): Result<DocumentUploadResponse> {
    // uri.toFile() accepts only a file-scheme Uri and throws otherwise; the file is sent as a body
    // with no media type, tagged "will2".
    return call {
      storageApi.upload(
        s,
        i,
        "will2",
        flag,
        uri.toFile().asRequestBody(null),
      )
    }
  }

  override suspend fun getDocumentStream(uri: Uri): Result<InputStream> {
    return call {
      val urlString = uri.toString()

      // The whole Uri string is resolved through ServerAddress as the download target. The
      // response body's source is handed back as a stream that the caller reads and closes.
      val response = downloadApi.download(ServerAddress.resolve(urlString))

      response.source().inputStream()
    }
  }

  override suspend fun getMigrationRecords() = call {
    storageApi.login(appId)
  }

  override suspend fun deleteDirectory(s: String) = call {
    storageApi.updateProfile(s, appId)
  }

  override suspend fun updateDirectory(
    cloudEmail: String,
    displayName: String,
    flag: Boolean?,
    metadata: Map<String, String>,
    list: List<String>
  ): Result<DirectoryInfo> {
    return call {
      val request = UpdateDirectoryRequest(
        displayName,
        flag,
        metadata,
        list,
      )
      val apiResponse = storageApi.updateDirectory(
        cloudEmail,
        appId,
        request,
      )
      // The result pairs the server's id and lastModified with the displayName passed in, not one
      // read from the response.
      DirectoryInfo(
        apiResponse.id,
        displayName,
        apiResponse.lastModified,
      )
    }
  }

  override suspend fun deleteDocument(oldPassword: String): Result<Unit> {
    return call {
      storageApi.changePassword(oldPassword)
    }
  }

  override suspend fun addDirectory(
    path: String?,
    name: String?,
    immersive: Boolean?,
    metadata: Map<String, String>?,
    list: List<String>?,
    updatedAfter: String?,
    accessId: String?
  ): Result<DirectoryApiResponse> {
    return call {
      // A null name falls back to "root" as the parent id, while path is forced non-null, so a
      // null path throws inside call.
      val parentId = name ?: "root"

      val request = AddDirectoryRequest(
        path!!,
        parentId,
        immersive,
        metadata,
        list
      )

      storageApi.addDirectory(
        accessId,
        appId,
        updatedAfter,
        request
      )
    }
  }

  override suspend fun getDirectory(cloudEmail: String?, flag: Boolean): Result<Directory> {
    // A null cloudEmail targets "root", and flag chooses which of the two storage endpoints
    // receives that path.
    val path = cloudEmail ?: "root"
    return call {
      if (flag) {
        storageApi.deleteDirectory(path, appId)
      } else {
        storageApi.deleteFile(path, appId)
      }
    }
  }

  override suspend fun addWill2Document(uri: Uri, s: String?): Result<DocumentUploadResponse> {
    return call {
      storageApi.shareFile(
        appId,
        "will2",
        s,
        uri.toFile().asRequestBody(null),
      )
    }
  }

  override suspend fun logMigrationError(imageId: Int, osName: String, deviceModel: String): Result<Unit> {
    // Parameters fill report fields by position: imageId becomes errorCode, osName description and
    // deviceModel stackTrace, with appId and appVersion added.
    val reportBody = ErrorReport(
      errorCode = imageId,
      description = osName,
      stackTrace = deviceModel,
      applicationName = appId,
      applicationVersion = appVersion
    )

    return call {
      storageApi.getArtwork(reportBody)
    }
  }

}
