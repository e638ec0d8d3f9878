package app.cloud.nimbus

import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import app.UpdateFlagResult
import app.torvelia.StyleManager
import app.device.FileDeleteTask
import app.ink.BookSyncInfo
import app.ink.Notebook
import app.ink.NotebookFactory
import app.ink.NotebookList
import app.ink.Page
import app.ink.PageSyncInfo
import app.storage.DataPersistence
import app.storage.ImageStore
import app.storage.PageImageManager
import app.storage.PathResolver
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
 * A page with isModified set is treated as deleted; it yields null only if it also has no title,
 * meaning it was never given a server name.
 */
private fun Page.toPageRecord(): NimbusPage? {
    // A deleted page that never reached the server has nothing to sync
    if(title == null && isModified){
        return null
    }
    return NimbusPage(
        nimbusId = title,
        order = zIndex,
        localId = id,
        lastModified = creationTime,
        bookId = notebook.id,
        status =  if(isModified) {
            // isModified overrides the stored sync code, so a page flagged by refresh() is always
            // reported as DELETED.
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

class NimbusLocalStorageImpl(
    val persistenceManager: DataPersistence,
    val bookPageStore: ImageStore,
    val keyLocks: PageImageManager,
    val fileStorage: PathResolver,
    val session: StyleManager,
    val pageUriProvider: WillPageConverter,
    val density: Float
) : SyncApi {

    /**
     * Returns null only for a deleted book that has no note, i.e. one the server never knew; any
     * other book is reported, including deleted ones.
     */
    private fun toSyncBook(book: Notebook): NimbusBook? {
        if(book.note != null || !book.isDeleted) {
            // A modifiedTime of 0 means unset and is sent as a null date rather than the epoch.
            val lastUpdatedDate = if(book.modifiedTime == 0L) null else Date(book.modifiedTime)
            return NimbusBook(
                nimbusId = book.note,
                localId = book.id,
                name = book.title,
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
    private fun applyProperties(p: Notebook, fieldMap: Map<String, String>?) {
        fieldMap?.apply {
            get("styleIdentifier")?.also { p.bookId = it.toInt() }
            get("coverTypeIndex")?.also { p.width = it.toInt() }
            get("paperTypeIndex")?.also {  p.height = it.toInt() }
            // "isReadOnly" is not applied to synced books
            get("pageOrder")
                ?.let { if(it.isNotEmpty()) it else null }
                ?.split(",")
                ?.onEachIndexed { index, name ->
                    p.pages.find { page -> page.title == name }?.apply {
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
            bookPageStore.savePageStream(page, input)
        }
    }

    /**
     * The page and its SYNCED record are saved even when the stream write fails; only isEmpty
     * depends on success.
     */
    private suspend fun writePageData(size: Int, page: Page, input: InputStream, nimbusId: String) {
        withContext(Dispatchers.IO) {
            if(writePageStream(page, input)) {
                page.isEmpty = false
            }
            persistenceManager.persistPage(page)
            persistenceManager.addNimbusPage(
                PageSyncInfo(page.id, nimbusId, size, SYNC_STATUS_SYNCED)
            )
        }
    }

    override fun deleteItem(bookId: Long, nimbusId: String) {
        persistenceManager.addNimbusPage(
            PageSyncInfo(bookId, nimbusId, 0, SYNC_STATUS_SYNCED)
        )
    }

    /**
     * findBookId signals an unknown id with -1, and the book must also load for the id to count.
     */
    override fun isValid(nimbusId: String?): Boolean{
        if(nimbusId == null) {
            return false
        } else{
            val bookId = persistenceManager.findBookId(nimbusId)
            return bookId != -1L && persistenceManager.getBook(bookId, true) != null
        }
    }

    override suspend fun markRead(page: Long): NimbusPage? {
        return withContext(Dispatchers.IO) {
            persistenceManager.getPage(page, false)?.toPageRecord()
        }
    }

    /**
     * Soft delete: the book is only flagged and saved. An unknown id does nothing.
     */
    override suspend fun fetchProfile(nimbusId: String){
        withContext(Dispatchers.IO) {
            val bookId = persistenceManager.findBookId(nimbusId)
            if(bookId != -1L) {
                persistenceManager.getBook(bookId, false)?.let { book ->
                    book.isDeleted = true
                    persistenceManager.saveNotebook(book, true)
                }
            }
        }
    }

    /**
     * Compare-and-set: the status changes to mode only if the stored code equals status, otherwise
     * false. The last sync time and nimbus id are kept.
     */
    override suspend fun mergeRecords(bookId: Long, status: BookUploadStatus, mode: BookUploadStatus): Boolean {
        return withContext(Dispatchers.IO) {
            val book = persistenceManager.getSyncBook(bookId)
            if(book.status != status.toStatusCode()) {
                return@withContext false
            }
            persistenceManager.updateSyncBook(
                BookSyncInfo(bookId, book.lastSyncTime, mode.toStatusCode(), book.nimbusId), false
            )
            true
        }
    }

    /**
     * pageId is used as the book id here. The title is always written; fieldMap is applied only
     * when isComplete.
     */
    override suspend fun saveEntry(pageId: Long, nimbusId: String, creationTime: Date, title: String, fieldMap: Map<String, String>?, isComplete: Boolean){
        val newStatus = BookUploadStatus.SYNCED
        withContext(Dispatchers.IO) {
            val book = persistenceManager.getBook(pageId, false)
            book.title = title
            if(isComplete) {
                applyProperties(book, fieldMap)
            }
            persistenceManager.saveNotebook(book, true)
            persistenceManager.updateSyncBook(
                BookSyncInfo(pageId, creationTime.time, newStatus.toStatusCode(), nimbusId), false
            )
        }
    }

    /**
     * A missing lastModified is stored as sync time 0.
     */
    override suspend fun syncItems(remote: List<NimbusBook>) {
        withContext(Dispatchers.IO) {
            remote.forEach { nb ->
                persistenceManager.updateSyncBook(
                    BookSyncInfo(nb.localId, nb.lastModified?.time ?: 0L, nb.status.toStatusCode(), nb.nimbusId),
                    false
                )
            }
        }
    }

    /**
     * Gives back the stored name, or registers a fresh random UUID for this id.
     */
    override fun getToken(localId: Long): String {
        return persistenceManager.getPageName(localId)
            ?: run {
                val s = UUID.randomUUID().toString()
                persistenceManager.addBookSyncRequestForResult(s, localId)
                s
            }
    }

    /**
     * Setting isModified makes toPageRecord report the page as DELETED.
     */
    override suspend fun refresh(nimbusId: String) {
        withContext(Dispatchers.IO) {
            persistenceManager.findPageByName(nimbusId)?.let { page ->
                page.isModified = true
                persistenceManager.persistPage(page)
            }
        }
    }

    /**
     * The page is loaded and exported under its read lock. The finally block releases it even when
     * either step throws.
     */
    override suspend fun getContentUri(page: Long): Uri? {
        return withContext(Dispatchers.IO) {
            val paginationManager = keyLocks.lockMap
            val entry = paginationManager.acquire(page)
            val key = entry.lock
            key.readLock().lock()
            val x = try {
                persistenceManager.getPage(page, false)
                    ?.let { pageUriProvider.exportPageToWill(it) }
            } finally {
                keyLocks.unlockRead(page)
            }

            return@withContext x
        }
    }

    override suspend fun sendRequest(): List<NimbusBook> {
        return withContext(Dispatchers.IO) {
            persistenceManager.loadLibrary(false).notebooks
                .mapNotNull { toSyncBook(it) }
        }
    }

    override suspend fun clearAll() {
        return withContext(Dispatchers.IO) {
            persistenceManager.resetSyncInfo()
        }
    }

    /**
     * When a reset is needed, each notebook's files are deleted on AsyncTask's executor without
     * waiting. The saved library is always replaced by one fresh notebook, numbered 0 and
     * selected.
     */
    override suspend fun loadAll() {
        return withContext(Dispatchers.IO) {
            val lastMod = persistenceManager.loadLibrary(true)
            if (persistenceManager.needsReset(lastMod)) {
                lastMod.notebooks.forEach { nb ->
                    val u = fileStorage.toFile(
                        nb.bookUri
                    )
                    AsyncTask.execute(FileDeleteTask(u))
                }
            }
            val library = NotebookList()
            NotebookFactory.createNotebook(session.defaultStyle, 1, density).apply {
                number = 0
            }.also { newNotebook ->
                library.notebooks.add(newNotebook)
                library.selectedNotebook = newNotebook
            }
            persistenceManager.saveLibrary(library)
        }
    }

    /**
     * Like sendRequest, but books already SYNCED are left out.
     */
    override suspend fun submit(): List<NimbusBook> {
        return withContext(Dispatchers.IO) {
            persistenceManager.loadLibrary(false).notebooks
                .filter { it.syncStatus != SYNC_STATUS_SYNCED }
                .mapNotNull { toSyncBook(it) }
        }
    }

    /**
     * An empty UpdateFlagResult means nothing changed and nothing was saved.
     */
    override suspend fun updateFlag(bookId: Long, newFlag: Boolean): UpdateFlagResult {
        return withContext(Dispatchers.IO) {
            val book = persistenceManager.getBook(bookId, false)
            val oldValue = FlagUtils.hasFlag(book.stateFlags, READ_ONLY_FLAG)
            if(newFlag != oldValue) {
                // The server value is taken over only when it differs from the local one
                book.stateFlags = FlagUtils.modifyFlag(book.stateFlags, READ_ONLY_FLAG, newFlag)
                persistenceManager.saveNotebook(book, false)
                UpdateFlagResult(newFlag, book.title)
            } else{
                UpdateFlagResult()
            }
        }
    }

    override suspend fun uploadChunk(bookId: Long, lastSync: Long, nimbusId: String, previousEntity: Int, status: BookUploadStatus?) {
        return withContext(Dispatchers.IO) {
            val e = persistenceManager.getPage(bookId, true)
            // An explicit status wins. Otherwise the page counts as SYNCED only if its
            // creationTime still equals lastSync.
            val b = if(status != null) {
                status.toStatusCode()
            } else if(lastSync == e.creationTime){
                SYNC_STATUS_SYNCED
            }else {
                // Page was edited while the sync was in progress: keep its new status
                e.syncStatus
            }
            persistenceManager.addNimbusPage(
                PageSyncInfo(bookId, nimbusId, previousEntity, b)
            )
        }
    }

    override suspend fun updateRecord(bookId: Long, nimbusId: String, lastSync: Date, status: BookUploadStatus?) {
        withContext(Dispatchers.IO) {
            val book = persistenceManager.getSyncBook(bookId)
            // With no explicit status, UPLOAD_STARTED is completed to SYNCED and any other stored
            // code is kept.
            val newStatus = status?.toStatusCode()
                ?: book.status.let { if(it == SYNC_STATUS_UPLOAD_STARTED) SYNC_STATUS_SYNCED else it }
            val s = BookSyncInfo(bookId, lastSync.time, newStatus, nimbusId)
            persistenceManager.updateSyncBook(s, false)
        }
    }

    override suspend fun uploadStream(nimbusId: String, size: Int, input: InputStream) {
        withContext(Dispatchers.IO) {
            val page = persistenceManager.findPageByName(nimbusId)
            if(page == null){
                Log.w("NimbusLocalStorage", "No page found for nimbus id $nimbusId")
                // No page takes the stream here, so it is closed to avoid leaking it.
                IoUtils.closeQuietly(input)
                return@withContext
            }
            writePageData(size, page, input, nimbusId)
        }
    }

    override suspend fun downloadFile(bookId: Long, nimbusId: String, size: Int, input: InputStream): NimbusPage? {
        return withContext(Dispatchers.IO) {
            val book = persistenceManager.getBook(bookId, false)
            val page = Page(book)
            book.addPage(page)
            // The new page goes last with a 1-based number: a book with 3 pages gets page number
            // 4.
            page.number = book.pages.size
            val updated = writePageStream(page, input)
            if(updated) {
                page.isEmpty = false
            }
            persistenceManager.persistPage(page)
            persistenceManager.addNimbusPage(
                PageSyncInfo(page.id, nimbusId, size, SYNC_STATUS_SYNCED)
            )
            // The book's modified flag is cleared only after a successful write.
            if(updated && book.isModified) {
                book.isModified = false
                persistenceManager.saveNotebook(book, true)
            }
            page.toPageRecord()
        }
    }

    override suspend fun fetchMapping(bookId: Long, pageOrder: List<String>?): Map<String, String> {
        return withContext(Dispatchers.IO) {
            val p = persistenceManager.getBook(bookId, false)
            if(p.pages.any { page -> page.title == null }) {
                Log.w("NimbusLocalStorage", "Book contains not synced pages, filtered page order will be created...")
            }
            // Without an explicit order, pages lacking a title are dropped: titles "a", "b" plus
            // one untitled page give "a,b".
            val filteredPageOrder = pageOrder ?: p.pages.mapNotNull { page -> page.title }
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
        style: Map<String, String>?, remoteFields: List<RemotePageFields?>?
    ): NimbusBook? {
        return withContext(Dispatchers.IO) {
            val book = NotebookFactory.createNotebook(session.defaultStyle, 1, density)
            book.title = name
            applyProperties(book, style)
            persistenceManager.saveNotebook(book, false)
            persistenceManager.updateSyncBook(
                BookSyncInfo(book.id, lastSync.time, SYNC_STATUS_SYNCED, nimbusId), false
            )
            toSyncBook(book)
        }
    }

}
