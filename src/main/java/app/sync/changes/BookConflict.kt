/*
 * Sync change pairing a book with its server directory and pending page changes, tagged
 * TYPE_CONFLICT.
 */
package app.sync.changes

import app.cloud.nimbus.NimbusBook

data class BookConflict(
    val book: NimbusBook,
    val directory: NimbusDirectory,
    val changes: PendingPageChanges
) : SyncChange(TYPE_CONFLICT)
