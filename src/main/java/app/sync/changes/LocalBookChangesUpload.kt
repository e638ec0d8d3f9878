/*
 * Sync change pairing a book with its pending page changes.
 */
package app.sync.changes

import app.cloud.nimbus.NimbusBook

data class LocalBookChangesUpload(
    val book: NimbusBook,
    val pendingPageChanges: PendingPageChanges
) : SyncChange(TYPE_LOCAL_BOOK_CHANGES_UPLOAD)
