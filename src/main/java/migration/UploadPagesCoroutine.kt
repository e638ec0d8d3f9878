package migration

import android.net.Uri
import app.cloud.nimbus.ApiResult
import app.cloud.nimbus.BookUploadStatus
import app.errors.toErrorResponse
import app.errors.toErrorResult
import app.ink.Page
import app.model.DocumentUploadResponse
import app.network.ApiService
import app.result.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Uploads pages in parallel and records each page's server id and version in local storage.
 * @param pages pages to upload
 * @param sync source of each page's file Uri
 * @param store migration whose local storage records the upload state of each page
 * @param uploader service that uploads the page files
 * @param onComplete called after each page has been recorded
 */
class UploadPagesCoroutine(
        private val pages: List<Page>,
        private val sync: CoverLoader,
        private val store: NimbusMigration,
        private val uploader: ApiService,
        private val onComplete: () -> Unit
) {

    /**
     * Uploads all pages and waits for every upload to finish.
     */
    suspend fun uploadAll(scope: CoroutineScope) =
            pages.map {

                // Each page uploads in its own async on Dispatchers.IO, and awaitAll returns once
                // all have finished. An exception thrown for any page propagates out of awaitAll.
                scope.async(Dispatchers.IO) {
                    // get page LegacyId
                    val legacyId: Long = it.syncIdLegacy
                    // A page with no Uri is skipped without calling onComplete, so onComplete runs
                    // only for pages that were recorded.
                    val uri: Uri = sync.loadPageUri(legacyId) ?: return@async

                    // The legacy id is sent as a string with the file. A BadRequest reply is
                    // checked against this value below.
                    val uploadResult = uploader.addWill2Document(uri, legacyId.toString())
                    if (uploadResult is Result.Success<DocumentUploadResponse>) {
                        // update local database
                        val response: DocumentUploadResponse = uploadResult.value
                        store.localStorage.uploadChunk(it.id, it.creationTime, response.documentId, response.version, BookUploadStatus.SYNCED)

                        onComplete()
                    } else {
                        val errorMessage = "Page migration failed for ${it.id}!"
                        if (uploadResult is Result.Failure) {
                            val uploadError: ApiResult? = uploadResult.toErrorResponse()
                            // A BadRequest whose json echoes our legacy id does not fail the
                            // upload. The page is recorded as SYNCED with the server's id from the
                            // error body.
                            if (uploadError is ApiResult.BadRequest){
                                // read the server's ids from the error response

                                val legacyServerId: String? = uploadError.json.optString("nimbusId").takeIf { id -> id.isNotEmpty() }
                                var nimbusPageId: String? = uploadError.json.optString("legacyId")
                                var version: Int = uploadError.json.optInt("versionNumber", 0)

                                if (legacyServerId == null || nimbusPageId == null) {
                                    return@async // ids missing, skip this page
                                }

                                // A mismatch fails the whole uploadAll instead of recording an id
                                // that was returned for a different page.
                                if (nimbusPageId != legacyId.toString()) {
                                    // legacy id in the response doesn't match with the one we sent - throw exception

                                    throw uploadResult.toErrorResult(errorMessage)
                                }

                                // record the server's id for the page in local storage
                                store.localStorage.uploadChunk(it.id, it.creationTime, legacyServerId, version, BookUploadStatus.SYNCED)

                                onComplete()
                            } else {
                                // Any other failure throws and fails uploadAll.
                                throw uploadResult.toErrorResult(errorMessage)
                            }
                        } else {
                            // Any other failure throws and fails uploadAll.
                            throw uploadResult.toErrorResult(errorMessage)
                        }
                    }
                }
            }.awaitAll()
}
