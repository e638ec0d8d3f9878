/*
 * Rewrites a stored notebook's title, properties and cache flag, then refreshes its sync record.
 * The book is loaded by id, edited and saved with its pages; only after that is a sync record
 * written with the given modification time and server id.
 */
package app.cloud.nimbus

import app.ink.NimbusBook
import app.ink.Page
import java.util.Date

class UpdateBookTask(
    private val storage: DefaultNimbusLocalStorage,
    private val bookId: Long,
    private val title: String?,
    private val modified: Boolean,
    private val properties: Map<String, String>,
    private val status: BookUploadStatus?,
    private val nimbusId: String?,
    private val modifiedTime: Date,
) {

    suspend fun run() {
        val notebook = storage.persistenceManager.getBookById(bookId, false)
        notebook.title = title

        // Only a content change clears the cache flag; title and property edits leave it set.
        if (modified) {
            notebook.imageCacheGenerated = false
        }
        // A book with no pages gets a blank page numbered 1 before saving.
        if (notebook.pages.isEmpty() && notebook.pages.isEmpty()) {
            val page = Page(notebook)
            page.number = 1
            notebook.addPage(page)
        }
        storage.applyProperties(notebook, properties)
        storage.persistenceManager.updateBookWithPages(notebook, false)

        // A null status keeps the book's current code, so content can change without altering sync
        // state.
        val code = if (status == null) notebook.syncStatus else storage.toStatusCode(status)
        val syncBook = NimbusBook(notebook.id, modifiedTime.time, code, nimbusId)
        storage.persistenceManager.updateBookSync(syncBook, false)
    }
}
