/*
 * Sync change keyed by a numeric bookId rather than a book object, with its directory and page
 * changes.
 */
package app.sync.changes

data class ServerBookChangesDownload(
    val bookId: Long,
    val directory: NimbusDirectory,
    val pendingPageChanges: PendingPageChanges
) : SyncChange(TYPE_SERVER_BOOK_CHANGES_DOWNLOAD)
