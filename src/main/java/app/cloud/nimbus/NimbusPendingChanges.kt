/*
 * Compares local books and their pages with the server's directory listing and turns the
 * differences into a list of SyncChange actions. fetchNimbusData loads the listing into maps keyed
 * by directory id and document id. evaluatePendingChangesFor either passes all books with
 * forceSync on, or first narrows both sides to the given ids. evaluatePendingChanges then
 * classifies each book by comparing timestamps and status, and each page by comparing versions and
 * status. It queues uploads, downloads, deletions or conflicts, then adds downloads for server
 * directories that no local book claims.
 */
package app.cloud.nimbus

import android.net.Uri
import app.dates.parseDate
import app.errors.toErrorResult
import app.model.Document
import app.network.ApiService
import app.result.Result
import app.sync.changes.BookConflict
import app.sync.changes.LocalBookChangesUpload
import app.sync.changes.LocalBookDeletion
import app.sync.changes.LocalBookUpload
import app.sync.changes.NimbusDirectory
import app.sync.changes.NimbusDocument
import app.sync.changes.PageConflict
import app.sync.changes.PendingPageChanges
import app.sync.changes.ServerBookChangesDownload
import app.sync.changes.ServerBookDeletion
import app.sync.changes.ServerBookDownload
import app.sync.changes.SyncChange

/**
 * Keeps no state of its own between calls, and every result is built from the books and data
 * passed in.
 */
class NimbusPendingChanges(private val localStorage: SyncApi, private val cloudStorage: ApiService) {
    suspend fun evaluatePendingChanges(
        books: List<NimbusBook>,
        data: NimbusData,
        forceSync: Boolean
    ): List<SyncChange> {
        val pendingChanges = mutableListOf<SyncChange>()
        // Each matched directory is removed from this copy, so after the loop only server
        // directories with no local book remain.
        val remainingRemoteDirectories = data.directories.toMutableMap()
        for (book in books) {
            // A book without a server id was never uploaded, so it is queued for upload without
            // looking at server data.
            if (book.nimbusId == null) {
                pendingChanges += LocalBookUpload(book)
            } else {
                val remoteDirectory = data.directories[book.nimbusId]
                // The book has a server id but the listing lacks it, so it is queued as
                // LocalBookDeletion.
                if (remoteDirectory == null) {
                    pendingChanges += LocalBookDeletion(book)
                } else {
                    remainingRemoteDirectories.remove(remoteDirectory.id)
                    // A null local lastModified always counts as differing from the server time,
                    // so such a book is never NO_CHANGES at book level.
                    val kind = if (book.lastModified?.time != remoteDirectory.lastModified.time) {
                        if (book.status.isUpdatedOrUploading()) {
                            ChangeKind.BOTH_MODIFIED
                        } else {
                            ChangeKind.REMOTE_MODIFIED
                        }
                    } else {
                        if (book.status.isUpdatedOrUploading()) {
                            ChangeKind.LOCAL_MODIFIED
                        } else if (book.status != BookUploadStatus.PENDING_SERVER_UPDATE) {
                            ChangeKind.NO_CHANGES
                        } else {
                            ChangeKind.REMOTE_MODIFIED
                        }
                    }

                    // A locally deleted book skips page comparison and ignores kind. The union
                    // drops duplicate ids, so directory documents {a,b} and page ids {b,c} give
                    // [a,b,c].
                    if (book.status == BookUploadStatus.DELETED) {
                        val localPageIds = remoteDirectory.documents.map { it.documentId }
                        val remotePageIds = book.pages.mapNotNull { it.nimbusId }
                        val pageIds = (localPageIds union remotePageIds).toList()
                        pendingChanges += ServerBookDeletion(remoteDirectory, pageIds)
                        continue
                    }
                    // When both sides changed the book, the result is escalated to a BookConflict
                    // below, even if no page differs.
                    val modalForce = kind == ChangeKind.BOTH_MODIFIED

                    // Pages are looked up in the top-level document map, while localDocuments only
                    // holds this directory's own documents.
                    val localDocuments = remoteDirectory.documents.associateBy { it.documentId }
                    val remoteDocuments = data.documents

                    val pageAdditionsToUpload = mutableListOf<NimbusPage>()
                    val pageUploads = mutableListOf<NimbusPage>()
                    val pageDeletions = mutableListOf<NimbusPage>()
                    // Directory documents that no page claims stay in this map and are passed on
                    // as the fourth PendingPageChanges argument.
                    val remainingLocalDocuments = localDocuments.toMutableMap()
                    val documentDeletions = mutableListOf<NimbusDocument>()
                    val pageDownloads = mutableListOf<NimbusDocument>()
                    val pageConflicts = mutableListOf<PageConflict>()
                    val pageForceConflicts = mutableListOf<PageConflict>()
                    for (page in book.pages) {
                        val remoteDocument = page.nimbusId?.let { remoteDocuments[it] }
                        if (remoteDocument != null) {
                            remainingLocalDocuments -= remoteDocument.documentId
                        }
                        // The branches are tried in order. Example: a page with an id, version 3
                        // against server version 4 and status UPDATED is BOTH_MODIFIED.
                        val pageKind = when {
                            page.nimbusId == null -> ChangeKind.LOCAL_ADDITION
                            remoteDocument != null -> {
                                // A version mismatch means the server changed the page, and a
                                // local edit or deletion on top of that makes it a conflict.
                                if (page.version != remoteDocument.version) {
                                    if (page.status.isUpdatedOrUploading() || page.status == BookUploadStatus.DELETED) {
                                        ChangeKind.BOTH_MODIFIED
                                    } else {
                                        ChangeKind.REMOTE_MODIFIED
                                    }
                                } else if (page.status == BookUploadStatus.DELETED) {
                                    ChangeKind.LOCAL_DELETION
                                } else if (page.status.isUpdatedOrUploading()) {
                                    ChangeKind.LOCAL_MODIFIED
                                } else if (page.status != BookUploadStatus.PENDING_SERVER_UPDATE) {
                                    ChangeKind.NO_CHANGES
                                } else {
                                    ChangeKind.REMOTE_MODIFIED
                                }
                            }
                            // The page has an id but no server document: with no local edit it is
                            // a remote deletion, otherwise a conflict with a null document.
                            !page.status.isUpdatedOrUploading() -> ChangeKind.REMOTE_DELETION
                            else -> ChangeKind.BOTH_MODIFIED
                        }
                        when (pageKind) {
                            ChangeKind.LOCAL_ADDITION -> pageAdditionsToUpload += page
                            ChangeKind.LOCAL_MODIFIED -> {
                                pageUploads += page
                                // Force conflicts are only used if the book is later escalated,
                                // where they replace the upload.
                                pageForceConflicts += PageConflict(page, remoteDocument)
                            }
                            // The non-null check holds, because REMOTE_MODIFIED is only chosen in
                            // the branch where remoteDocument is present.
                            ChangeKind.REMOTE_MODIFIED -> pageDownloads += requireNotNull(remoteDocument)
                            ChangeKind.LOCAL_DELETION -> {
                                documentDeletions += requireNotNull(remoteDocument)
                                pageForceConflicts += PageConflict(page, remoteDocument)
                            }
                            ChangeKind.REMOTE_DELETION -> pageDeletions += page
                            ChangeKind.BOTH_MODIFIED -> pageConflicts += PageConflict(page, remoteDocument)
                            else -> {}
                        }
                    }

                    // The arguments are positional and must keep the constructor's order.
                    val bookChanges = PendingPageChanges(
                        pageAdditionsToUpload,
                        pageUploads,
                        documentDeletions,
                        remainingLocalDocuments.values.filterNotNull(),
                        pageDownloads,
                        pageDeletions,
                        pageConflicts
                    )

                    // on a conflict, local modifications and deletions are turned into page conflicts
                    val finalBookChanges = if ((!modalForce && !bookChanges.hasAnyChanges())) {
                        // The if yields null whenever modalForce or hasAnyChanges() is true. The
                        // elvis then swaps in a copy without local uploads or server deletions,
                        // with forced conflicts listed before the plain ones.
                        bookChanges
                    } else {
                        null
                    } ?: bookChanges.copy(
                        localUpdatesToUpload = listOf(),
                        serverDocumentsToDelete = listOf(),
                        conflicts = pageForceConflicts + pageConflicts
                    )

                    if (kind != ChangeKind.NO_CHANGES || finalBookChanges.hasUploadChanges() || finalBookChanges.hasDownloadChanges() || finalBookChanges.hasAnyChanges()) {
                        // A conflict takes precedence over download and upload. Example: kind
                        // LOCAL_MODIFIED with hasAnyChanges() false and hasDownloadChanges() true
                        // is queued as a download, not an upload.
                        if (modalForce || finalBookChanges.hasAnyChanges()) {
                            pendingChanges += BookConflict(book, remoteDirectory, finalBookChanges)
                        } else if (kind == ChangeKind.REMOTE_MODIFIED || finalBookChanges.hasDownloadChanges()) {
                            pendingChanges += ServerBookChangesDownload(
                                book.localId,
                                remoteDirectory,
                                finalBookChanges
                            )
                        } else if (kind == ChangeKind.LOCAL_MODIFIED || finalBookChanges.hasUploadChanges()) {
                            pendingChanges += LocalBookChangesUpload(book, finalBookChanges)
                        }
                    }
                }
            }
        }

        // The entries are directories. One is skipped when localStorage reports its
        // uploadRequestId as valid.
        for (remotePage in remainingRemoteDirectories.values) {
            if (!localStorage.isValid(remotePage.uploadRequestId)) {
                pendingChanges += ServerBookDownload(remotePage)
            }
        }

        // The count is changes already queued, so it must run after both loops.
        if (forceSync) {
            // prevent that nothing is downloaded / uploaded
            val remoteBookDeletions = pendingChanges.count { it is LocalBookDeletion }
            val remoteBookDownloads = pendingChanges.count { it is ServerBookDownload }

            // Example: two non-deleted books, no downloads and two LocalBookDeletion entries give
            // 2 - 0 + 0 = 0 - wait, downloads 0 minus deletions 2 plus books 2 gives 0, so one
            // upload of submit()'s result is appended.
            val changes = remoteBookDownloads - remoteBookDeletions + books.count { it.status != BookUploadStatus.DELETED }
            if (changes < 1) {
                // add upload of new directory
                val requests =   localStorage.submit()
                pendingChanges += LocalBookUpload(requests)
            }
        }
        return pendingChanges
    }

    /**
     * Keys are the server ids of directories and documents.
     */
    data class NimbusData(
        val directories: Map<String, NimbusDirectory>,
        val documents: Map<String, NimbusDocument>
    )


    /**
     * With null, all local books are evaluated with forceSync on. Otherwise directories and books
     * are narrowed to the given ids, while documents stay unfiltered.
     */
    suspend fun evaluatePendingChangesFor(localIds: List<String>?): List<SyncChange> {
        localIds ?: return evaluatePendingChanges(
            localStorage.sendRequest(),
            fetchNimbusData(),
            true
        )

        val data = fetchNimbusData()
        val filtredData = NimbusData(
            data.directories.filter { localIds.contains(it.key) },
            data.documents
        )
        val localBooks = localStorage.sendRequest()
        /**
         * Books without a server id never match, so a narrowed run queues no LocalBookUpload.
         */
        val filtredLocalBooks = localBooks.filter { localIds.contains(it.nimbusId) }
        return evaluatePendingChanges(filtredLocalBooks, filtredData, false)
    }

    /**
     * Any non-success result is thrown as the error from toErrorResult. A missing or unparsable
     * date, or a missing label, makes requireNotNull throw IllegalArgumentException.
     */
    suspend fun fetchNimbusData(): NimbusData {
        val result = cloudStorage.getDirectory(null, true)
        if (result !is Result.Success) {
            throw result.toErrorResult("Failed to load directories!")
        }

        val parent = result.value
        val directories = mutableMapOf<String, NimbusDirectory>()
        for (childDirectory in parent.directories.orEmpty()) {
            // If two directories share an id, the later one overwrites the earlier. A null
            // isFavorite becomes false.
            directories[childDirectory.id] = NimbusDirectory(
                childDirectory.id, childDirectory.parentId,
                requireNotNull(parseDate(childDirectory.lastModified)),
                requireNotNull(childDirectory.label),
                childDirectory.isFavorite == true,
                childDirectory.documents?.map { toNimbusDocument(it) }.orEmpty(),
                childDirectory.properties.orEmpty(),
                childDirectory.uploadRequestId,
            )

        }

        val documents = mutableMapOf<String, NimbusDocument>()
        for (document in parent.documents.orEmpty()) {
            documents[document.documentId] = toNimbusDocument(document)
        }

        return NimbusData(directories, documents)
    }

    /**
     * The link is parsed into a Uri only when present, and otherwise stays null.
     */
    fun toNimbusDocument(document: Document): NimbusDocument =
        NimbusDocument(
            document.documentId,
            document.versionNumber,
            document.created,
            document.documentTitle,
            document.temporaryWill2Link?.let(Uri::parse)
        )

    companion object {
        // Only UPDATED and UPLOAD_STARTED count as local edits, and DELETED is checked separately
        // wherever it matters.
        fun BookUploadStatus.isUpdatedOrUploading(): Boolean
            = this == BookUploadStatus.UPDATED || this == BookUploadStatus.UPLOAD_STARTED
    }
}
