package app.cloud.nimbus

import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import app.torvelia.StyleManager
import app.device.FileDeleteTask
import app.ink.NimbusBook as BookSyncInfo
import app.ink.Notebook
import app.ink.NotebookFactory
import app.ink.NotebookList
import app.ink.Page
import app.ink.NimbusPage as PageSyncInfo
import app.storage.DataPersistence
import app.storage.ImageStore
import app.storage.PageImageManager
import app.storage.PathResolver
import app.sync.changes.NimbusDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import observable.FlagUtils
import util.IoUtils
import java.io.InputStream
import java.util.Date
import java.util.UUID

// Sync status codes as stored by the persistence layer
private const val SYNC_STATUS_UPDATED = 1
private const val SYNC_STATUS_PENDING_SERVER_UPDATE = 2
private const val SYNC_STATUS_SYNCED = 3
private const val SYNC_STATUS_DELETED = 4
private const val SYNC_STATUS_UPLOAD_STARTED = 5

// Book state flag exported as "isReadOnly"
private const val READ_ONLY_FLAG = 2

/**
 * A deleted page yields null only if it also has no nimbus id, meaning it never reached the
 * server.
 */
private fun Page.toPageRecord(): NimbusPage? {
    // A deleted page that never reached the server has nothing to sync
    if(nimbusId == null && deleted){
        return null
    }
    return NimbusPage(
        nimbusId = nimbusId,
        version = nimbusVersion,
        localId = id,
        localLastModified = lastModified,
        bookId = notebook.id,
        status =  if(deleted) {
            // deleted overrides the stored sync code, so a page deleted here is always reported as
            // DELETED.
            BookUploadStatus.DELETED
        } else {
            syncStatus.fromStatusCode()
        }
    )
}

/**
 * Code 0 throws NullPointerException and any other unlisted code throws
 * NoWhenBranchMatchedException; no default status is ever returned.
 */
private fun Int.fromStatusCode(): BookUploadStatus {
    return when(this) {
        SYNC_STATUS_UPDATED -> BookUploadStatus.UPDATED
        SYNC_STATUS_PENDING_SERVER_UPDATE -> BookUploadStatus.PENDING_SERVER_UPDATE
        SYNC_STATUS_SYNCED -> BookUploadStatus.SYNCED
        SYNC_STATUS_DELETED -> BookUploadStatus.DELETED
        SYNC_STATUS_UPLOAD_STARTED -> BookUploadStatus.UPLOAD_STARTED
        0 -> throw NullPointerException()
        else -> throw NoWhenBranchMatchedException()
    }
}

class DefaultNimbusLocalStorage(
    val persistenceManager: DataPersistence,
    val imageStore: ImageStore,
    val bookPageStore: PageImageManager,
    val fileStorage: PathResolver,
    val session: StyleManager,
    val pageUriProvider: WillPageConverter,
    val density: Float
) : SyncApi {

    /**
     * Returns null only for a deleted book that has no nimbusId, i.e. one the server never knew; any
     * other book is reported, including deleted ones.
     */
    fun toSyncBook(book: Notebook): NimbusBook? {
        if(book.nimbusId != null || !book.deleted) {
            // A nimbusLastModified of 0 means unset and is sent as a null date rather than the epoch.
            val lastUpdatedDate = if(book.nimbusLastModified == 0L) null else Date(book.nimbusLastModified)
            return NimbusBook(
                nimbusId = book.nimbusId,
                localId = book.id,
                title = book.title,
                lastModified = lastUpdatedDate,
                status = book.syncStatus.fromStatusCode(),
                pages = book.pages
                    .mapNotNull { page ->
                        page.toPageRecord()
                    }
            )
        } else {
            return null
        }
    }

    /**
     * A null map leaves the book unchanged; a non-numeric style, cover or paper value throws
     * NumberFormatException.
     */
    fun applyProperties(p: Notebook, fieldMap: Map<String, String>?) {
        fieldMap?.apply {
            get("styleIdentifier")?.also { p.bookId = it.toInt() }
            get("coverTypeIndex")?.also { p.width = it.toInt() }
            get("paperTypeIndex")?.also {  p.height = it.toInt() }
            // "isReadOnly" is not applied to synced books
            get("pageOrder")
                ?.let { if(it.isNotEmpty()) it else null }
                ?.split(",")
                ?.onEachIndexed { index, name ->
                    p.pages.find { page -> page.nimbusId == name }?.apply {
                        // Page numbers are 1-based: "x,y" gives x number 1 and y number 2. Unknown
                        // names are skipped, and unlisted pages keep their old number.
                        number = index + 1
                    }
                }

            get("lastViewedPageNumber")
                ?.toIntOrNull()
                ?.apply {
                    // An unmatched page number falls back to the first page; a book with no pages
                    // makes first() throw. A non-integer value is ignored.
                    val page = p.pages.find { page -> page.number == this } ?: p.pages.first()
                    p.setLastViewedPage(page)
                }
        }
    }

    /**
     * Exhaustive over the enum, so a new status value fails to compile here until it is mapped.
     */
    fun toStatusCode(status: BookUploadStatus): Int = status.toStatusCode()

    @JvmName("statusCodeOf")
    private fun BookUploadStatus.toStatusCode(): Int {
        return when(this) {
            BookUploadStatus.SYNCED -> SYNC_STATUS_SYNCED
            BookUploadStatus.UPDATED -> SYNC_STATUS_UPDATED
            BookUploadStatus.DELETED -> SYNC_STATUS_DELETED
            BookUploadStatus.PENDING_SERVER_UPDATE -> SYNC_STATUS_PENDING_SERVER_UPDATE
            BookUploadStatus.UPLOAD_STARTED -> SYNC_STATUS_UPLOAD_STARTED
        }
    }

    private suspend fun writePageStream(page: Page, input: InputStream): Boolean {
        return withContext(Dispatchers.IO) {
            pageUriProvider.importWill(input, page)
        }
    }

    override fun deleteItem(bookId: Long, nimbusId: String) {
        persistenceManager.updatePageSync(
            PageSyncInfo(bookId, nimbusId, 0, SYNC_STATUS_SYNCED)
        )
    }

    /**
     * An unknown upload request id gives -1, and the book must also load for the id to count.
     */
    override fun isValid(nimbusId: String?): Boolean {
        if(nimbusId == null) {
            return false
        } else{
            val bookId = persistenceManager.getLocalIdByRequestId(nimbusId)
            return bookId != -1L && persistenceManager.getBookById(bookId, true) != null
        }
    }

    override suspend fun markRead(bookId: Long): NimbusBook? {
        return withContext(Dispatchers.IO) { GetBookJob(this@DefaultNimbusLocalStorage, bookId).execute() }
    }

    /**
     * Removes the page that carries this nimbus id, after its document left the server.
     */
    override suspend fun fetchProfile(nimbusId: String) {
        deletePageCoroutine(nimbusId)
    }

    /**
     * Compare-and-set: with required given, the status changes only if the stored code equals it,
     * otherwise false. The last sync time and nimbus id are kept.
     */
    override suspend fun setUploadStatus(bookId: Long, status: BookUploadStatus, required: BookUploadStatus?): Boolean {
        return withContext(Dispatchers.IO) { UpdateBookSyncStatusTask(required, this@DefaultNimbusLocalStorage, bookId, status).run() }
    }

    /**
     * pageId is used as the book id here. The title is always written; fieldMap is applied only
     * when isComplete.
     */
    override suspend fun saveEntry(pageId: Long, nimbusId: String, creationTime: Date, title: String, fieldMap: Map<String, String>?, isComplete: Boolean){
        val newStatus = BookUploadStatus.SYNCED
        withContext(Dispatchers.IO) {
            val book = persistenceManager.getBookById(pageId, false)
            book.title = title
            if(isComplete) {
                applyProperties(book, fieldMap)
            }
            persistenceManager.updateBookWithPages(book, false)
            persistenceManager.updateBookSync(
                BookSyncInfo(pageId, creationTime.time, newStatus.toStatusCode(), nimbusId), false
            )
        }
    }

    /**
     * Removes the local pages whose documents left the server.
     */
    override suspend fun syncItems(pages: List<NimbusPage>) {
        deletePagesCoroutine(pages)
    }

    /**
     * Gives back the stored name, or registers a fresh random UUID for this id.
     */
    override fun getToken(localId: Long): String {
        return persistenceManager.getRequestIdByLocalId(localId)
            ?: run {
                val s = UUID.randomUUID().toString()
                persistenceManager.updateNimbusId(s, localId)
                s
            }
    }

    /**
     * Removes the book that carries this nimbus id, with its files.
     */
    override suspend fun refresh(nimbusId: String) {
        withContext(Dispatchers.IO) { deleteBookCoroutine(nimbusId) }
    }

    /**
     * The page is loaded and exported under its read lock. The finally block releases it even when
     * either step throws.
     */
    override suspend fun getContentUri(page: Long): Uri? {
        return withContext(Dispatchers.IO) {
            val paginationManager = bookPageStore.lockMap
            val entry = paginationManager.acquire(page)
            val key = entry.lock
            key.readLock().lock()
            val x = try {
                persistenceManager.getPage(page, false)
                    ?.let { pageUriProvider.exportPageToWill(it) }
            } finally {
                bookPageStore.unlockRead(page)
            }

            return@withContext x
        }
    }

    override suspend fun sendRequest(): List<NimbusBook> {
        return withContext(Dispatchers.IO) {
            (persistenceManager.loadSortedBooks(false)?.notebooks.orEmpty() as List<Notebook>)
                .mapNotNull { toSyncBook(it) }
        }
    }

    /**
     * Every book and page loses its server id and counts as changed, so all of it is uploaded for
     * the account that logs in next.
     */
    override suspend fun clearAll() {
        return withContext(Dispatchers.IO) {
            (persistenceManager.loadSortedBooks(false)?.notebooks.orEmpty() as List<Notebook>).forEach { book ->
                persistenceManager.updateBookSync(BookSyncInfo(book.id, 0L, SYNC_STATUS_UPDATED, null), false)
                book.pages.forEach { page -> persistenceManager.updatePageSync(PageSyncInfo(page.id, null, 0, SYNC_STATUS_UPDATED)) }
            }
        }
    }

    /**
     * When a reset is needed, each notebook's files are deleted on AsyncTask's executor without
     * waiting. The saved library is always replaced by one fresh notebook, numbered 0 and
     * selected.
     */
    override suspend fun loadAll() {
        return withContext(Dispatchers.IO) {
            val lastMod = persistenceManager.getCurrentBook()
            if (lastMod != null && persistenceManager.needsReset(lastMod)) {
                (lastMod.notebooks as List<Notebook>).forEach { nb ->
                    val u = fileStorage.toFile(
                        nb.imageUri
                    )
                    AsyncTask.execute(FileDeleteTask(u))
                }
            }
            val library = NotebookList()
            NotebookFactory.createNotebook(session.defaultStyle, 1, density).apply {
                indexInLibrary = 0
            }.also { newNotebook ->
                library.notebooks.add(newNotebook)
                library.selectedNotebook = newNotebook
            }
            persistenceManager.storeLibrarySync(library)
        }
    }

    /**
     * Saves a new default notebook, for a library that would otherwise have nothing to sync.
     */
    override suspend fun submit(): NimbusBook {
        return withContext(Dispatchers.IO) { InsertDefaultBookTask(this@DefaultNimbusLocalStorage).run() }
    }

    /**
     * Copies the book as a new local book (with a new title when asked); null when copying failed.
     */
    override suspend fun updateFlag(bookId: Long, newFlag: Boolean): NimbusBook? {
        return DuplicateBook(this, bookId, newFlag).duplicate()
    }

    override suspend fun uploadChunk(bookId: Long, lastSync: Long, nimbusId: String, previousEntity: Int, status: BookUploadStatus?) {
        return withContext(Dispatchers.IO) {
            val e = persistenceManager.getPage(bookId, true)!!
            // An explicit status wins. Otherwise the page counts as SYNCED only if its
            // creationTime still equals lastSync.
            val b = if(status != null) {
                status.toStatusCode()
            } else if(lastSync == e.lastModified){
                SYNC_STATUS_SYNCED
            }else {
                // Page was edited while the sync was in progress: keep its new status
                e.syncStatus
            }
            persistenceManager.updatePageSync(
                PageSyncInfo(bookId, nimbusId, previousEntity, b)
            )
        }
    }

    override suspend fun setNimbusIdAndVersion(bookId: Long, nimbusId: String, lastSync: Date, status: BookUploadStatus?) {
        withContext(Dispatchers.IO) {
            val book = persistenceManager.getNimbusBook(bookId)
            // With no explicit status, UPLOAD_STARTED is completed to SYNCED and any other stored
            // code is kept.
            val newStatus = status?.toStatusCode()
                ?: book.syncStatus.let { if(it == SYNC_STATUS_UPLOAD_STARTED) SYNC_STATUS_SYNCED else it }
            val s = BookSyncInfo(bookId, lastSync.time, newStatus, nimbusId)
            persistenceManager.updateBookSync(s, false)
        }
    }

    override suspend fun uploadStream(nimbusId: String, size: Int, input: InputStream) {
        withContext(Dispatchers.IO) {
            val page = persistenceManager.findPage(nimbusId)
            if(page == null){
                Log.w("NimbusLocalStorage", "No page found for nimbus id $nimbusId")
                // No page takes the stream here, so it is closed to avoid leaking it.
                IoUtils.closeQuietly(input)
                return@withContext
            }
            UpdatePageTask(page, nimbusId, input, this@DefaultNimbusLocalStorage, size).run()
        }
    }

    override suspend fun downloadFile(bookId: Long, nimbusId: String, size: Int, input: InputStream): NimbusPage? {
        return withContext(Dispatchers.IO) {
            val book = persistenceManager.getBookById(bookId, false)
            val page = Page(book)
            book.addPage(page)
            // The new page goes last with a 1-based number: a book with 3 pages gets page number
            // 4.
            page.number = book.pages.size
            val updated = writePageStream(page, input)
            if(updated) {
                page.imageCacheGenerated = false
            }
            persistenceManager.updatePageAndWait(page)
            persistenceManager.updatePageSync(
                PageSyncInfo(page.id, nimbusId, size, SYNC_STATUS_SYNCED)
            )
            // The book's imageCacheGenerated flag is cleared only after a successful write.
            if(updated && book.imageCacheGenerated) {
                book.imageCacheGenerated = false
                persistenceManager.updateBookRecordSync(book)
            }
            page.toPageRecord()
        }
    }

    override suspend fun fetchMapping(bookId: Long, pageOrder: List<String>?): Map<String, String> {
        return withContext(Dispatchers.IO) {
            val p = persistenceManager.getBookById(bookId, false)
            if(p.pages.any { page -> page.nimbusId == null }) {
                Log.w("NimbusLocalStorage", "Book contains not synced pages, filtered page order will be created...")
            }
            // Pages lacking a nimbus id are dropped, and so are the ids in pageOrder (pages deleted
            // here): ids "a", "b" plus one page without id give "a,b".
            val filteredPageOrder = p.pages.mapNotNull { page -> page.nimbusId }.filterNot { pageOrder?.contains(it) == true }
            mapOf(
                "styleIdentifier" to p.bookId.toString(),
                "coverTypeIndex" to p.width.toString(),
                "paperTypeIndex" to p.height.toString(),
                "isReadOnly" to FlagUtils.hasFlag(p.stateFlags, READ_ONLY_FLAG).toString(),
                "lastViewedPageNumber" to (p.lastViewedPage?.number ?: 1).toString(),
                "pageOrder" to filteredPageOrder.joinToString(",")
            )
        }
    }

    override suspend fun createReport(
        nimbusId: String, lastSync: Date, name: String,
        style: Map<String, String>?, documents: List<NimbusDocument>
    ): NimbusBook? {
        return withContext(Dispatchers.IO) {
            InsertBookTask(documents, this@DefaultNimbusLocalStorage, style.orEmpty(), name, nimbusId, lastSync).run()
        }
    }

}
