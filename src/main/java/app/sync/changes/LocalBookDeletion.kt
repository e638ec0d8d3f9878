/*
 * Sync change holding only the book, tagged TYPE_LOCAL_BOOK_DELETION.
 */
package app.sync.changes

import app.cloud.nimbus.NimbusBook

data class LocalBookDeletion(val book: NimbusBook) : SyncChange(TYPE_LOCAL_BOOK_DELETION)
