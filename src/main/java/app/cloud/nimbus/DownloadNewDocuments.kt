/*
 * Downloads the listed documents into local storage in batches of 20. Each batch runs in parallel
 * on the IO dispatcher, and the method returns how many documents finished. Each document is
 * fetched as a stream from the cloud client, then passed to local storage along with sinceMillis,
 * its id and its version.
 */
package app.cloud.nimbus

import app.result.Result
import app.sync.changes.NimbusDocument
import app.errors.toErrorResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class DownloadNewDocuments(
    private val documents: List<NimbusDocument>,
    private val manager: NimbusSyncManager,
    private val sinceMillis: Long
) {
    suspend fun downloadNewDocuments(scope: CoroutineScope): Int {
        var total = 0

        // Documents are downloaded in batches of 20, each batch in parallel
        for (batch in documents.chunked(20)) {

            // Documents without a will2Url are skipped and not counted. A failed fetch throws, so
            // awaitAll rethrows it and no total is returned.
            val jobs = batch.mapNotNull { document ->
                val will2Url = document.will2Url ?: return@mapNotNull null
                scope.async(Dispatchers.IO) {
                    val result = manager.cloudClient.getDocumentStream(will2Url)
                    val message = "Document download failed for $document!"
                    if (result !is Result.Success) {
                        throw result.toErrorResult(message)
                    }
                    result.value.use { stream ->
                        manager.localStorage.downloadFile(
                            sinceMillis,
                            document.documentId,
                            document.version,
                            stream
                        )
                    }
                }
            }
            // With 45 documents of which 3 lack a URL, the batches hold 20, 20 and 5, and the
            // total is 42 if every download succeeds.
            total += jobs.awaitAll().size
        }

        return total
    }
}
