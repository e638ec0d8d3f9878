/*
 * Sets a book's stored sync status, optionally only when its current status equals an expected
 * one, like a compare-and-set. With a required status, the sync record is read and the codes
 * compared; on mismatch nothing is written and false is returned, otherwise updateBookSync's
 * result is returned.
 */
package app.cloud.nimbus

import app.ink.NimbusBook

class UpdateBookSyncStatusTask(private val required: BookUploadStatus?,
                                private val storage: DefaultNimbusLocalStorage,
                                 private val bookId: Long,
                                 private val status: BookUploadStatus) {

    suspend fun run(): Boolean {
        if (required != null) {
            val record: NimbusBook = storage.persistenceManager.getNimbusBook(bookId)
            if (record.syncStatus != storage.toStatusCode(required)) {
                return false
            }
        }
        val book = NimbusBook(bookId, 0L, storage.toStatusCode(status), null)
        return storage.persistenceManager.updateBookSync(book, true)
    }
}
