/*
 * Sync change holding only the book, tagged TYPE_LOCAL_BOOK_UPLOAD.
 */
package app.sync.changes

import app.cloud.nimbus.NimbusBook

data class LocalBookUpload(val book: NimbusBook) : SyncChange(TYPE_LOCAL_BOOK_UPLOAD)
