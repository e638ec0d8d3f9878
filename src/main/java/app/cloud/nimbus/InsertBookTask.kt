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

    suspend fun run(): SyncBook {
        val book = Notebook()
        book.scale = storage.density
        book.modified = false
        book.title = title
        book.note = author
        book.modifiedTime = createdAt.time
        book.syncStatus = 2

        // Each document becomes one page, numbered from 1 in list order. The title holds the
        // documentId and zIndex holds the version.
        pageModels.forEachIndexed { index, pageModel ->
            val page = Page(book)
            page.title = pageModel.documentId
            page.zIndex = pageModel.version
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
        storage.persistenceManager.saveNotebook(book)
        // Throws if the saved notebook cannot be converted to a SyncBook.
        return requireNotNull(storage.toSyncBook(book))
    }
}
