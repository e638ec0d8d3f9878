/*
 * Uploads locally changed pages and records the server's new document ids and versions. Pages go
 * in batches of 20 on the IO dispatcher, so 45 pages run as 20, 20 and 5. Each upload sends the
 * page's content URI with its server id and version, then stores the returned id and version
 * through uploadChunk. A failed upload throws, failing awaitAll for its batch, so no later batch
 * starts.
 */
package app.cloud.nimbus

import androidx.core.net.toFile
import app.device.FileUtils
import app.result.Result
import app.errors.toErrorResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class UploadUpdatedPagesTask(
    private val sourceManager: NimbusSyncManager,
    private val pages: List<NimbusPage>,
) {

    private class PageUploadTask(
        private val manager: NimbusSyncManager,
        private val page: NimbusPage,
    ) {
        private val label = "Page upload failed for ${page}"

        suspend fun run() {
            // A missing content URI, server id or version skips the page without an error.
            val pageUri = manager.localStorage.getContentUri(page.localId) ?: return
            val nimbusId = page.nimbusId ?: return
            // The page's version is passed as the index argument of updateWill2Document.
            val pageIndex = page.version ?: return
            try {
                val uploadResult = manager.cloudClient.updateWill2Document(nimbusId, pageIndex, pageUri, false)
                if (uploadResult is Result.Success) {
                    val docInfo = uploadResult.value
                    manager.localStorage.uploadChunk(page.localId, page.localLastModified, docInfo.documentId, docInfo.version)
                } else {
                    // Non-success results become an exception labelled with the page.
                    throw uploadResult.toErrorResult(label)
                }
            } finally {
                // The content file is deleted whether the upload succeeded, failed or threw.
                FileUtils.deleteRecursively(pageUri.toFile(), false)
            }
        }
    }


    // Uploads the pages in batches of 20, waiting for each batch before starting the next one.
    suspend fun run(scope: CoroutineScope) {
        pages.chunked(20).forEach { batch ->
            batch.map { page ->
                scope.async(Dispatchers.IO) {
                    PageUploadTask(sourceManager, page).run()
                }
            }.awaitAll()
        }
    }
}
