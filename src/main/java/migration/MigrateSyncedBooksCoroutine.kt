/*
 * Creates a server directory for every local book that is neither deleted nor already linked to a
 * server id, and stores the returned id and version locally. Books are handled in parallel on the
 * IO dispatcher. Stage 5 progress is reported through a shared counter as each book finishes. A
 * BadRequest reply is still accepted when its body names a directory whose legacyId matches the
 * book. Any other failure throws, and awaitAll passes that error on to the caller.
 */
package migration

import app.cloud.nimbus.ApiResult
import app.cloud.nimbus.BookUploadStatus
import app.errors.toErrorResponse
import app.errors.toErrorResult
import app.model.MigrationRecord
import app.network.ApiService
import app.dates.parseDate
import app.result.Result
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class MigrateSyncedBooksCoroutine(
    private val scope: CoroutineScope,
    private val migration: NimbusMigration,
    private val progressTracker: MigrationProgress,
    private val bookDirectories: CoverLoader,
    private val syncedItems: List<MigrationRecord>,
    private val directoryService: ApiService,
) {

    suspend fun migrateSyncedBooksToNimbusDirectories() {
        // Keeps only books that are not deleted and have no nimbusId, so books linked in an
        // earlier run are skipped.
        val books = migration.localStorage.persistenceManager.loadSortedBooks(false)
            .notebooks.filter { !(it.deleted || it.nimbusId != null) }

        if (books.isEmpty()) {
            // With nothing to upload, stage 5 is set straight to its maximum so overall progress
            // still moves past it.
            progressTracker.startStage(5)
            return
        }

        val count = AtomicInteger()
        val size = books.size
        // Turns completed books into a percentage with integer division: for 3 books the reports
        // are 33, 66 and 100.
        val progressStep: () -> Unit = {
            val d = (((count.incrementAndGet() * 100) / size))
            synchronized(progressTracker) {
                // Locked because several IO coroutines call this at once, and reportStageProgress
                // updates the tracker's state without its own locking.
                progressTracker.reportStageProgress(5, d)
            }
        }

        // awaitAll waits for every book and rethrows the first failure from any of them.
        books.map { book ->
            scope.async(Dispatchers.IO) {
                val legacyId = book.syncId
                val properties = bookDirectories.loadBookProperties(legacyId)
                // pageOrder is a comma-separated string. A missing or empty value gives an empty
                // list, not a list holding one empty string.
                val pageOrder = (properties["pageOrder"] as String?)
                    ?.takeIf { it.isNotEmpty() }
                    ?.split(",")
                    ?: emptyList()
                val failureMessage = "Add directory failed for ${book.id}!"

                when (val result = directoryService.addDirectory(book.title, null, null, properties, pageOrder, null, legacyId.toString())) {
                    is Result.Success -> {
                        // On success the server's id and lastModified are saved as the book's link
                        // and version.
                        migration.localStorage.setNimbusIdAndVersion(book.id, result.value.id, result.value.lastModified)
                        progressStep()
                    }
                    is Result.Failure -> {
                        // The directory may already exist on the server; accept it if it belongs to this book
                        val errorResponse = result.toErrorResponse()
                        if (errorResponse !is ApiResult.BadRequest) {
                            throw result.toErrorResult(failureMessage)
                        }
                        // If any of these three fields is missing, this book fails.
                        val nimbusId = errorResponse.json.optString("nimbusId").takeIf { it.isNotEmpty() } ?: throw result.toErrorResult(failureMessage)
                        val existingLegacyId = errorResponse.json.optString("legacyId") ?: throw result.toErrorResult(failureMessage)
                        parseDate(errorResponse.json.optString("lastModified")) ?: throw result.toErrorResult(failureMessage)
                        // A directory whose legacyId differs from this book's syncId belongs to
                        // another book, so it is not adopted.
                        if (existingLegacyId != legacyId.toString()) {
                            throw result.toErrorResult(failureMessage)
                        }
                        // An adopted directory gets version Date(0L) and is marked SYNCED.
                        migration.localStorage.setNimbusIdAndVersion(book.id, nimbusId, Date(0L), BookUploadStatus.SYNCED)
                        progressStep()
                    }
                    else -> throw result.toErrorResult(failureMessage)
                }
            }
        }.awaitAll()
    }
}
