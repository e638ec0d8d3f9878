package app.cloud.nimbus

import app.ink.Notebook
import app.ink.Page
import app.sync.changes.NimbusDocument
import java.util.Date

class InsertBookTask(
    private val pageModels: List<NimbusDocument>,
    private val storage: DefaultNimbusLocalStorage,
    private val metadata: Map<String, String>,
    private val title: String,
    private val author: String,
    private val createdAt: Date,
) {

    suspend fun run(): NimbusBook {
        val book = Notebook()
        book.scale = storage.density
        book.imageCacheGenerated = false
        book.title = title
        book.nimbusId = author
        book.nimbusLastModified = createdAt.time
        book.syncStatus = 2

        // Each document becomes one page, numbered from 1 in list order. The nimbusId holds
        // the documentId and nimbusVersion holds the version.
        pageModels.forEachIndexed { index, pageModel ->
            val page = Page(book)
            page.nimbusId = pageModel.documentId
            page.nimbusVersion = pageModel.version
            page.number = index + 1
            page.syncStatus = 2
            book.addPage(page)
        }
        // The notebook always gets at least one page. With no documents, a blank page 1 is added.
        if (book.pages.isEmpty()) {
            val page = Page(book)
            page.number = 1
            book.addPage(page)
        }
        storage.applyProperties(book, metadata)
        storage.persistenceManager.saveBookSync(book)
        // the server ids and versions are stored apart from the book's own values
        storage.persistenceManager.updateBookSync(app.ink.NimbusBook(book.id, book.nimbusLastModified, book.syncStatus, book.nimbusId), false)
        book.pages.forEach { storage.persistenceManager.updatePageSync(app.ink.NimbusPage(it.id, it.nimbusId, it.nimbusVersion, it.syncStatus)) }
        // Throws if the saved notebook cannot be converted to a SyncBook.
        return requireNotNull(storage.toSyncBook(book))
    }
}
