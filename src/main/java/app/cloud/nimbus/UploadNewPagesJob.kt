/*
 * Uploads local pages to the cloud in sequential batches of 20, running one PageUploadJob per page
 * concurrently on the IO dispatcher. Each job resolves the page's content file and adds it as a
 * cloud document. It then records the returned document id and version against the local page and
 * deletes the file. Results gather into one map from local page id to cloud document id.
 */
package app.cloud.nimbus

import app.errors.toErrorResult
import app.result.Result
import app.device.FileUtils
import androidx.core.net.toFile as toLocalFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class UploadNewPagesJob(
    private val manager: NimbusSyncManager,
    private val pages: List<NimbusPage>
) {

    class PageUploadJob(
        private val manager: NimbusSyncManager,
        private val page: NimbusPage
    ) {
        suspend fun execute(): Pair<Long, String?> {
            val contentUri = manager.localStorage.getContentUri(page.localId)
                ?: return page.localId to null

            try {
                manager.cloudClient.addWill2Document(contentUri, null).let { result ->
                    if (result !is Result.Success) {
                        throw result.toErrorResult("Page upload failed for $page!\"")
                    }
                    val documentResponse = result.value
                    manager.localStorage.uploadChunk(
                        page.localId,
                        page.localLastModified,
                        documentResponse.documentId,
                        documentResponse.version
                    )
                    return page.localId to documentResponse.documentId
                }
            } finally {
                // The local page file is removed whether the upload succeeded or not.
                val localFile = contentUri.toLocalFile()
                FileUtils.deleteRecursively(localFile, false)
            }
        }
    }

    // Uploads run on the IO dispatcher in batches of 20.
    suspend fun execute(coroutineScope: CoroutineScope): Map<Long, String?> {
        val uploadedPages = LinkedHashMap<Long, String?>()
        pages.chunked(20).forEach { batch ->
            batch.map { page ->
                coroutineScope.async(Dispatchers.IO) {
                    PageUploadJob(manager, page).execute()
                }
            }.awaitAll().toMap(uploadedPages)
        }
        return uploadedPages
    }
}
