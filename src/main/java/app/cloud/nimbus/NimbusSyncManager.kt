/*
 * Synchronises local books and their pages with a remote directory-and-document store, in both
 * directions. performSync asks NimbusPendingChanges for the pending changes, handles them in order
 * of their type, and sends each kind to a handler that calls ApiService for remote work and
 * SyncApi for local bookkeeping. Handlers often set a book's upload status before the work and
 * restore or advance it afterwards. Conflicts are not settled during the sync: they are kept in
 * conflictsByBookId, and resolveConflict must be called later to keep the local side, the server
 * side or both. Remote failures surface as exceptions built by toErrorResult.
 */
package app.cloud.nimbus

import app.errors.toErrorResult
import app.network.ApiService
import app.result.Result
import app.sync.changes.BookConflict
import app.sync.changes.LocalBookChangesUpload
import app.sync.changes.LocalBookDeletion
import app.sync.changes.LocalBookUpload
import app.sync.changes.NimbusDirectory
import app.sync.changes.NimbusDocument
import app.sync.changes.PendingPageChanges
import app.sync.changes.ServerBookChangesDownload
import app.sync.changes.ServerBookDeletion
import app.sync.changes.ServerBookDownload
import kotlinx.coroutines.coroutineScope

class NimbusSyncManager(
        val localStorage: SyncApi,
        val cloudClient: ApiService,
        val cloudPreferences: SyncStore
) {
    /**
     * Replaced as a whole only when performSync finishes without an exception, and read by
     * resolveConflict, so a conflict can be resolved only if the latest completed sync found it.
     */
    var conflictsByBookId: Map<Long, BookConflict> = emptyMap()

    suspend fun deleteNimbusDirectory(directory: NimbusDirectory) {
        // A 404 counts as already deleted and is ignored without touching local storage; any other
        // failure or non-success result throws.
        when (val result = cloudClient.deleteDirectory(directory.id)) {
            is Result.Success -> localStorage.refresh(directory.id)
            is Result.Failure -> {
                if (result.httpResponse.code() != 404) {
                    throw result.toErrorResult("Failed to delete directory $directory")
                }
            }
            else -> throw result.toErrorResult("Failed to delete directory $directory")
        }
    }

    suspend fun deleteNimbusDocumentsWithIds(ids: List<String>) {
        // Documents are deleted one after another; the first failure other than 404 throws and
        // leaves later ids untouched, while earlier deletions stay applied.
        ids.forEach { id ->
            when (val result = cloudClient.deleteDocument(id)) {
                is Result.Success -> localStorage.fetchProfile(id)
                is Result.Failure -> {
                    if (result.httpResponse.code() != 404) {
                        throw result.toErrorResult("Failed to delete document with id $id")
                    }
                }
                else -> throw result.toErrorResult("Failed to delete document with id $id")
            }
        }
    }

    suspend fun deleteServerBook(change: ServerBookDeletion) {
        // Documents are removed before their directory, so a failure on any document leaves the
        // directory in place.
        deleteNimbusDocumentsWithIds(change.documentIds)
        deleteNimbusDirectory(change.directory)
    }

    suspend fun downloadServerChanges(lastModified: Long, changes: PendingPageChanges): Int {
        // Each coroutineScope returns only after every child the job starts in it has finished, so
        // new documents are fetched before updated ones and the two counts are added; e.g. 2 new
        // and 3 updated give 5.
        val createdOrUpdated = coroutineScope { DownloadNewDocuments(changes.serverAdditionsToDownload, this@NimbusSyncManager, lastModified).downloadNewDocuments(this) } +
                coroutineScope { DownloadUpdatedDocumentsJob(this@NimbusSyncManager, changes.serverUpdatesToDownload).execute(this) }
        // Local items are removed only after both downloads have succeeded.
        localStorage.syncItems(changes.localItemsToDelete)
        return createdOrUpdated
    }

    suspend fun downloadServerBookChanges(change: ServerBookChangesDownload) {
        val id = change.bookId
        // The book whose id matches the one in edition is skipped entirely, so downloads never
        // touch it.
        if (cloudPreferences.getBookInEditionId() == id) {
            return
        }
        if (change.pendingPageChanges.hasUploadChanges() || change.pendingPageChanges.hasAnyChanges()) {
            return
        }
        // The book is flagged before the download so the catch below can tell whether this status
        // was set by this attempt.
        if (change.pendingPageChanges.hasDownloadChanges()) {
            localStorage.setUploadStatus(id, status = BookUploadStatus.PENDING_SERVER_UPDATE)
        }
        try {
            // Only whether anything was created or updated is kept, as the flag passed to
            // saveEntry along with the directory's metadata.
            var hasChanges = downloadServerChanges(id, change.pendingPageChanges) > 0
            localStorage.saveEntry(id, change.directory.id, change.directory.lastModified, change.directory.name, change.directory.properties, hasChanges)
        } catch (e: Exception) {
            if (change.pendingPageChanges.hasDownloadChanges()) {
                val book = localStorage.markRead(id)
                // Restores the stored status unless it is still PENDING_SERVER_UPDATE or the book
                // is missing, in which case SYNCED is used; e.g. UPDATED stays UPDATED,
                // PENDING_SERVER_UPDATE becomes SYNCED.
                val newState = (book?.status ?: BookUploadStatus.SYNCED).takeUnless { it == BookUploadStatus.PENDING_SERVER_UPDATE } ?: BookUploadStatus.SYNCED
                localStorage.setUploadStatus(id, newState)
            }
            throw e
        }
    }

    suspend fun downloadNewServerBook(download: ServerBookDownload) {
        val directory = download.directory
        // A null result from createReport ends the method without downloading; requireNotNull
        // throws IllegalArgumentException before the call when the directory lacks a timestamp,
        // name or properties.
        val pageIdsToIds = localStorage.createReport(directory.id, requireNotNull(directory.lastModified), requireNotNull(directory.name), requireNotNull(directory.properties), directory.documents)
                ?: return
        try {
            coroutineScope { DownloadUpdatedDocumentsJob(this@NimbusSyncManager, directory.documents).execute(this) }
            // One page in UPDATED state is enough to mark the whole book UPDATED; otherwise it is
            // SYNCED.
            val uploadStatus = if (pageIdsToIds.pages.any { it.status == BookUploadStatus.UPDATED }) BookUploadStatus.UPDATED else BookUploadStatus.SYNCED
            localStorage.setUploadStatus(pageIdsToIds.localId, uploadStatus)
        } catch (e: Exception) {
            // On any failure the local entry for the directory is refreshed before the error
            // propagates.
            localStorage.refresh(directory.id)
            throw e
        }
    }

    // resolution is the 1-based ordinal of the chosen option, 0 stands for none
    suspend fun resolveConflict(bookId: Long, resolution: Int) {
        // Throws IllegalStateException when the last completed performSync recorded no conflict
        // for this book.
        val conflict = conflictsByBookId[bookId] ?: error("Can't find conflict for book $bookId")
        // 3 and 4 both keep both versions and differ only in includeServerList; values outside 0
        // to 4 match no branch and do nothing.
        when (resolution) {
            0 -> throw NullPointerException()
            1 -> keepLocalChanges(conflict)
            2 -> keepServerChanges(conflict)
            3 -> keepBothVersions(conflict, false)
            4 -> keepBothVersions(conflict, true)
        }
    }

    suspend fun uploadBookProperties(new: NimbusBook, deletedPages: List<String>) {
        val properties = localStorage.fetchMapping(new.localId, deletedPages)
        val nimbusId = requireNotNull(new.nimbusId)
        // The page order is stored as a comma-joined string: "a,b" becomes ["a", "b"], and a
        // missing or empty value becomes an empty list rather than [""].
        val pageOrder = properties["pageOrder"]
        val pageOrderList = pageOrder?.takeIf { it.isNotEmpty() }?.split(",").orEmpty()
        val response = cloudClient.updateDirectory(nimbusId, new.title, null, properties, pageOrderList)
        when (response) {
            is Result.Success -> {
                val updatedNimbusId = response.value
                // The id and lastModified returned by the server replace the book's stored ones;
                // any other result throws.
                localStorage.setNimbusIdAndVersion(new.localId, updatedNimbusId.id, updatedNimbusId.lastModified)
            }
            else -> throw response.toErrorResult("Failed to upload properties for $new")
        }
    }

    suspend fun uploadNewBook(book: NimbusBook) {
        localStorage.setUploadStatus(book.localId, BookUploadStatus.UPLOAD_STARTED)
        try {
            // Deleted pages and pages that already have a remote id are skipped, so only pages
            // never uploaded are sent before the directory is created.
            val pagesToUpload = book.pages.filterNot { it.status == BookUploadStatus.DELETED || it.nimbusId != null }
            coroutineScope { UploadNewPagesJob(this@NimbusSyncManager, pagesToUpload).execute(this) }
            val token = localStorage.getToken(book.localId)
            val properties = localStorage.fetchMapping(book.localId, null)
            val pageOrder = properties["pageOrder"]
            val pageOrderList = pageOrder?.takeIf { it.isNotEmpty() }?.split(",").orEmpty()
            val response = cloudClient.addDirectory(book.title, null, null, properties, pageOrderList, null, token)
            when (response) {
                is Result.Success -> {
                    val updatedSnapshot = response.value
                    // When the server reports an existing directory rather than a new one, its
                    // creation time is stored as the version and the book is marked UPDATED.
                    val lastModified = if (updatedSnapshot.isNew) updatedSnapshot.lastModified else updatedSnapshot.created
                    localStorage.setNimbusIdAndVersion(book.localId, updatedSnapshot.id, lastModified)
                    if (!updatedSnapshot.isNew) {
                        localStorage.setUploadStatus(book.localId, BookUploadStatus.UPDATED)
                    }
                }
                else -> throw response.toErrorResult("Failed to upload new $book!")
            }
        } catch (e: Exception) {
            // Any failure, including one during the page uploads, leaves the book UPDATED before
            // the error is rethrown.
            localStorage.setUploadStatus(book.localId, BookUploadStatus.UPDATED)
            throw e
        }
    }

    suspend fun keepBothVersions(conflict: BookConflict, includeServerList: Boolean) {
        // A null copy throws DuplicateLocalBookException before anything is uploaded; otherwise
        // the copy is uploaded as a new book before the original is overwritten with the server's
        // state.
        val copy = localStorage.updateFlag(conflict.book.localId, includeServerList)
                ?: throw DuplicateLocalBookException()
        uploadNewBook(copy)
        keepServerChanges(conflict)
    }

    suspend fun keepServerChanges(conflict: BookConflict) {
        val changes = conflict.changes
        val pages = mutableListOf<NimbusPage>()
        // Local additions and deletions are both dropped locally, since the server version wins.
        pages.addAll(changes.localItemsToDelete)
        pages.addAll(changes.localAdditionsToUpload)
        val documents = mutableListOf<NimbusDocument>()
        changes.conflicts.forEach {
            val local = it.localPage
            val server = it.serverDocument
            // A conflicted page with no server document is removed locally; one with a server
            // document is marked PENDING_SERVER_UPDATE, and its nimbusId and version must be
            // non-null here or !! throws.
            if (server == null) {
                pages.add(local)
            } else {
                localStorage.uploadChunk(local.localId, local.localLastModified, local.nimbusId!!, local.version!!, status = BookUploadStatus.PENDING_SERVER_UPDATE)
                documents.add(server)
            }
        }
        changes.serverDocumentsToDelete.forEach {
            localStorage.fetchProfile(it.documentId)
        }
        // Documents listed in serverDocumentsToDelete are downloaded again as additions together
        // with the server's own additions, and conflicted server documents join the updates.
        val response = PendingPageChanges(serverAdditionsToDownload = changes.serverDocumentsToDelete + changes.serverAdditionsToDownload, serverUpdatesToDownload = changes.serverUpdatesToDownload + documents, localItemsToDelete = pages)
        downloadServerBookChanges(ServerBookChangesDownload(conflict.book.localId, conflict.directory, response))
    }

    private suspend fun keepLocalChanges(conflict: BookConflict) {
        val pendingChanges = conflict.changes
        val localPages = mutableListOf<NimbusPage>()
        // Local additions and local deletion items are both sent as new uploads, while server
        // additions and server deletions are both deleted on the server, so the server is brought
        // to the local book's state.
        localPages.addAll(pendingChanges.localAdditionsToUpload)
        localPages.addAll(pendingChanges.localItemsToDelete)
        val localUpdates = mutableListOf<NimbusPage>()
        val serverDeletions = mutableListOf<NimbusDocument>()
        serverDeletions.addAll(pendingChanges.serverDocumentsToDelete)
        serverDeletions.addAll(pendingChanges.serverAdditionsToDownload)
        pendingChanges.conflicts.forEach {
            val serverDocument = it.serverDocument
            val localPage = it.localPage
            if (serverDocument == null) {
                // A conflicted page with no server document is uploaded again only if it was
                // locally UPDATED.
                if (localPage.status === BookUploadStatus.UPDATED) {
                    localPages.add(localPage)
                }
            } else {
                when (localPage.status) {
                    BookUploadStatus.DELETED -> {
                        serverDeletions.add(serverDocument)
                    }
                    else -> {
                        // The local page keeps its own fields but takes the server document's
                        // version, so the update is sent against the server's current version.
                        localUpdates.add(NimbusPage(localPage.nimbusId, serverDocument.version, localPage.localId, localPage.localLastModified, localPage.bookId, localPage.status))
                    }
                }
            }
        }
        val response = PendingPageChanges(serverDocumentsToDelete = serverDeletions, localAdditionsToUpload = localPages, localUpdatesToUpload = localUpdates)
        uploadLocalBookChanges(LocalBookChangesUpload(conflict.book, response))
    }

    /**
     * Returns a map from local page id to remote id, possibly null, as produced by
     * UploadNewPagesJob.
     */
    private suspend fun uploadNewPages(pages: List<NimbusPage>): Map<Long, String?> {
        return coroutineScope { UploadNewPagesJob(this@NimbusSyncManager, pages).execute(this) }
    }

    private suspend fun uploadUpdatedPages(pages: List<NimbusPage>) {
        return coroutineScope { UploadUpdatedPagesTask(this@NimbusSyncManager, pages).run(this) }
    }

    suspend fun uploadLocalChanges(pendingPageUploads: PendingPageChanges): Map<Long, String?> {
        // New pages are uploaded first, then updates, then server deletions, each step finishing
        // before the next starts.
        val pageIdsToNimbusIds = uploadNewPages(pendingPageUploads.localAdditionsToUpload)
        uploadUpdatedPages(pendingPageUploads.localUpdatesToUpload)
        deleteNimbusDocumentsWithIds(pendingPageUploads.serverDocumentsToDelete.map { it.documentId })
        return pageIdsToNimbusIds
    }

    suspend fun uploadLocalBookChanges(change: LocalBookChangesUpload) {
        // Returns without uploading whenever the changes also contain downloads or hasAnyChanges
        // is true.
        if (change.pendingPageChanges.hasDownloadChanges() || change.pendingPageChanges.hasAnyChanges()) {
            return
        }
        val book = change.book
        val status = book.status
        // The Boolean returned by setUploadStatus decides below whether the properties are
        // uploaded with the status UPLOAD_STARTED.
        val finishOnFailure = localStorage.setUploadStatus(book.localId, BookUploadStatus.UPLOAD_STARTED)
        // Server deletions are held back and applied only after the pages and properties have been
        // uploaded.
        val remainingChanges = PendingPageChanges(serverDocumentsToDelete = change.pendingPageChanges.serverDocumentsToDelete)
        try {
            val pagesWithoutDeletions = change.pendingPageChanges.copy(serverDocumentsToDelete = emptyList())
            val pageIdsToNimbusIds = uploadLocalChanges(pagesWithoutDeletions)
            val deletedPages = mutableListOf<String>()
            book.pages.filter { it.status == BookUploadStatus.DELETED }
                    .mapNotNullTo(deletedPages) { pageIdsToNimbusIds[it.localId] ?: it.nimbusId }
            val newBook = if (finishOnFailure) {
                book.copy(status = BookUploadStatus.UPLOAD_STARTED)
            } else {
                book
            }
            uploadBookProperties(newBook, deletedPages)
        } catch (e: Exception) {
            // On failure the status read before the upload is restored and the held-back deletions
            // are never performed.
            localStorage.setUploadStatus(book.localId, status)
            throw e
        }
        // Runs outside the try, so a failure here does not restore the earlier status.
        uploadLocalChanges(remainingChanges)
    }

    suspend fun performSync(ids: List<String>? = null) {
        val changes = NimbusPendingChanges(localStorage, cloudClient).evaluatePendingChangesFor(ids)
        val conflicts = mutableMapOf<Long, BookConflict>()
        // Changes are handled one at a time in ascending type order; sortedBy is stable, so
        // changes of equal type keep their original order.
        changes.sortedBy { it.type }.forEach {
            when (it) {
                is BookConflict -> {
                    conflicts[it.book.localId] = it
                }
                is ServerBookChangesDownload -> downloadServerBookChanges(it)
                is ServerBookDeletion -> deleteServerBook(it)
                is LocalBookChangesUpload -> uploadLocalBookChanges(it)
                is LocalBookDeletion -> {
                    // A local deletion of the book in edition is skipped; otherwise requireNotNull
                    // throws if the book has no remote id.
                    if (cloudPreferences.getBookInEditionId() != it.book.localId) {
                        localStorage.refresh(requireNotNull(it.book.nimbusId))
                    }
                }
                is ServerBookDownload -> downloadNewServerBook(it)
                is LocalBookUpload -> uploadNewBook(it.book)
            }
        }
        // If any handler threw, this line is not reached and the previous conflicts are kept.
        this.conflictsByBookId = conflicts
    }
}
