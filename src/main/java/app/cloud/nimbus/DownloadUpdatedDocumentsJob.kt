/*
 * Downloads cloud documents into local storage in sequential batches of 20, running one
 * DocumentDownloadJob per document concurrently in the caller's scope. Each job fetches a stream
 * through manager.cloudClient and writes it to manager.localStorage, keyed by document id and
 * version.
 */
package app.cloud.nimbus

import android.net.Uri
import app.errors.toErrorResult
import app.result.Result
import app.sync.changes.NimbusDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class DownloadUpdatedDocumentsJob(
    private val manager: NimbusSyncManager,
    private val documents: List<NimbusDocument>
) {

    // Downloads run in batches of 20; documents without a URL are skipped.
    suspend fun execute(coroutineScope: CoroutineScope): Int {
        var totalProcessed = 0
        documents.chunked(20).forEach { batch ->
            val documentsToUpdate = batch.mapNotNull { document ->
                val documentUri = document.will2Url ?: return@mapNotNull null
                coroutineScope.async {
                    DocumentDownloadJob(manager, documentUri, document).execute()
                }
            }
            // Counts only documents that had a URL, so a batch of 20 with 3 missing adds 17.
            // awaitAll rethrows the first failed download, which ends the run.
            totalProcessed += documentsToUpdate.awaitAll().size
        }
        return totalProcessed
    }

    class DocumentDownloadJob(
        private val manager: NimbusSyncManager,
        private val uri: Uri,
        private val document: NimbusDocument
    ) {
        suspend fun execute() {
            manager.cloudClient.getDocumentStream(uri).let { result ->
                if (result !is Result.Success) {
                    throw result.toErrorResult("Document download failed for $document")
                }
                val stream = result.value
                // use closes the stream after the write, even if uploadStream throws.
                stream.use {
                    manager.localStorage.uploadStream(document.documentId, document.version, stream)
                }
            }
        }
    }
}
