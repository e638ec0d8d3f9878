/*
 * Migrates the device's local notebooks to a CloudInkSpace document store and keeps both sides in
 * step. configureSync must run first: it creates the cloud client through initInkSpaceIfNeeded and
 * registers receivers that are given the uploadState and downloadState flows. sync lets only one
 * run proceed at a time and calls performSync. performSync re-uploads flagged books as new
 * documents, applies pending cloud updates once per notification id, uploads books through
 * uploadLibrary, then runs a download pass in completeSyncAfterDownloadEnabled. Runs share the
 * lateinit inkSpace, the last applied notification id stored in zushiPreferences, and the two
 * state flows.
 */
package migration

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF

import androidx.appcompat.widget.SyncStatusCodes
import app.device.CancellationUtils
import app.device.DeviceUtils
import app.device.BitmapSaver
import app.device.LayerScaler
import app.device.DuplicateNames
import app.ink.Notebook
import app.ink.NotebookFactory
import app.ink.Page
import app.state.DocumentSync
import app.state.ElementWriter
import app.state.SyncItems
import app.state.SyncItems.BookSyncItem
import app.state.SyncItems.PageDocumentSyncItem
import app.state.SyncItems.ElementSyncItem
import app.state.SyncItems.CollectionSyncItem
import app.state.SyncItems.GroupSyncItem
import app.state.SyncItems.SyncItem
import app.state.SyncItems.PageSyncItem
import app.state.SyncItems.StrokeGroupSyncItem
import app.storage.DataPersistence
import app.bradalix.io.PointFormat
import observable.FlagUtils
import settings.SyncSettings
import app.broadcast.LocalBroadcasts
import app.state.CloudResponseFuture
import app.pageutil.PageUtils
import render.PageRenderer

import com.renreria.zushi.CloudInkSpace
import com.renreria.zushi.InkSpaceFileManager
import com.renreria.zushi.api.API
import com.renreria.zushi.api.CloudError
import com.renreria.zushi.classes.ImageElement
import com.renreria.zushi.classes.InkElement
import com.renreria.zushi.classes.InkSpaceDocument
import com.renreria.zushi.classes.InkSpaceElement
import com.renreria.zushi.classes.InkSpacePage
import com.renreria.zushi.classes.PageDocument
import com.renreria.zushi.dao.DocumentDao
import com.renreria.zushi.dao.MiscDao
import com.renreria.zushi.dao.UserDao

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every method except configureSync, initInkSpaceIfNeeded and isLastSuccessfulTransaction reads
 * the lateinit inkSpace. Calling any of them before inkSpace is set throws
 * UninitializedPropertyAccessException.
 */
@SuppressLint("WrongConstant")
class ZushiMigrationSync(context: Context) {

    /**
     * Keeping the application context means a long-lived instance does not hold on to an Activity.
     */
    val appContext: Context = context.applicationContext
    /**
     * Both services are looked up by custom names and cast with a plain `as`, so a missing or
     * differently typed service makes the constructor throw.
     */
    val preferencesManager: SyncSettings =
        appContext.getSystemService("IPrefsManager") as SyncSettings
    val persistenceManager: DataPersistence =
        appContext.getSystemService("dataPersistenceManager") as DataPersistence
    val broadcastManager: LocalBroadcasts = LocalBroadcasts.getInstance(appContext)
    val documentSyncer: DocumentSync = DocumentSync(appContext)
    val fileMetaSyncer: ElementWriter = ElementWriter(appContext)
    val syncProcessor: SyncItems = SyncItems(persistenceManager)
    /**
     * Mode 0 is private mode. The file holds the last applied notification id and the
     * "sync.quota.exceeded" flag, and it is also handed to each DocumentSyncReceiver.
     */
    val zushiPreferences: SharedPreferences =
        appContext.getSharedPreferences(".pref.sync" + appContext.packageName, 0)
    /**
     * Guard flag for sync; compareAndSet lets only one caller through until the finally block
     * clears it.
     */
    val syncRunning: AtomicBoolean = AtomicBoolean(false)
    /**
     * Both flows start as a successful PENDING. The waits in this class end only on a failure or
     * on a successful COMPLETED, so each wait resets its flow to PENDING before it starts.
     */
    val uploadState = MutableStateFlow(Result.success(SyncState.PENDING))
    val downloadState = MutableStateFlow(Result.success(SyncState.PENDING))

    /**
     * Assigned only inside initInkSpaceIfNeeded, to the value the init continuation is resumed
     * with.
     */
    lateinit var inkSpace: CloudInkSpace
    /**
     * The current receivers are kept so that a later configureSync can unregister them before it
     * registers new ones.
     */
    var downloadReceiver: SyncStatusReceiver? = null
    internal var uploadReceiver: DocumentSyncReceiver? = null

    /**
     * Turns cloud download sync on and waits for the download to finish, then applies any new
     * pending updates. Returns true when the wait ends in COMPLETED or in error code 67. Returns
     * false after 30 minutes with no result, and throws any other failure.
     */
    suspend fun completeSyncAfterDownloadEnabled(): Boolean {
        // This reset must come before download is enabled. Otherwise a COMPLETED value left from
        // an earlier run would end the wait below at once.
        downloadState.value = Result.success(SyncState.PENDING)
        // Switching off before on means the enable call always moves the file manager from
        // disabled to enabled, even if download was already on.
        setDownloadSyncEnabled2(false)
        setDownloadSyncEnabled2(true)
        // The timeout is 1,800,000 ms, which is 30 minutes. withTimeoutOrNull gives null only on
        // its own timeout, so errors thrown inside the block still reach the caller.
        val completed = withTimeoutOrNull(1800000L) {
            // `first` suspends until a matching value is set; successful values other than
            // COMPLETED keep it waiting.
            val state = downloadState.first {
                it.isFailure ||
                    it.getOrNull() == SyncState.COMPLETED
            }
            if (state.isSuccess) {
                // Download is turned off again before the pending updates are read and applied
                // locally.
                setDownloadSyncEnabled2(false)
                val pendingUpdates = inkSpace.fileManagerInstance.pendingUpdates
                val notificationId = pendingUpdates.getStringExtra("NOTIFICATION_ID")
                // Work continues only when the notification id is non-null and differs from the
                // stored id. For example, with "n7" stored, a pending id of "n7" skips this block
                // and "n8" enters it.
                if (!isLastSuccessfulTransaction(notificationId) &&
                    notificationId != null &&
                    !isLastSuccessfulTransaction(notificationId)
                ) {
                    val fileManagerInstance = inkSpace.fileManagerInstance
                    // Maps cloud document ids to local notebooks. If two notebooks share a syncId,
                    // the one iterated last wins.
                    val bookIds = HashMap<Long, Notebook>()
                    for (book in documentSyncer.persistence.getCurrentBook().notebooks) {
                        bookIds[book.syncId] = book
                    }
                    // Unchecked cast: a missing extra gives null, but an extra of another type
                    // throws ClassCastException.
                    val conflicted =
                        pendingUpdates.getSerializableExtra("CONFLICTED_DOCUMENTS") as List<Map<String, Any>>?
                    if (!conflicted.isNullOrEmpty()) {
                        // Conflicts take priority over the deleted and updated lists. Only the
                        // first entry is resolved, with save-as-new, and its "document" value must
                        // be an Int.
                        fileManagerInstance.getConflictDetails(conflicted[0]["document"] as Int)
                            .localDocument
                            .manageConflict(InkSpaceDocument.ManageConflict.MANAGE_CONFLICT_SAVE_AS_NEW)
                    } else {
                        // Each deleted or updated document id marks its matching book dirty. An id
                        // with no local book passes null to markBookDirty.
                        val deletedDocuments =
                            pendingUpdates.getIntegerArrayListExtra("DELETED_DOCUMENTS")
                        val updatedDocuments =
                            pendingUpdates.getSerializableExtra("UPDATED_DOCUMENTS") as List<Map<String, Any>>?
                        deletedDocuments?.forEach {
                            documentSyncer.markBookDirty(
                                bookIds[it.toLong()]
                            )
                        }
                        updatedDocuments?.forEach {
                            documentSyncer.markBookDirty(
                                bookIds[(it["document"] as Int).toLong()]
                            )
                        }
                    }
                    // performSync ends by calling this method again. The chain therefore continues
                    // for as long as each download pass leaves a new, unrecorded notification id
                    // behind.
                    performSync()
                }
            }
            // On failure, download sync is disabled. The error is rethrown unless it is a
            // CloudError with code 67, in which case the block still returns true.
            state.exceptionOrNull()?.let { error ->
                setDownloadSyncEnabled2(false)
                // Error code 67 does not abort the migration.
                if ((error as? CloudError)?.errorCode != 67) {
                    throw error
                }
            }
            true
        }
        // A null here means only that the 30-minute wait ran out.
        return completed ?: false
    }

    /**
     * Shares the instance lock with the clear-and-record block in performSync, so a check never
     * sees a half-finished update. A null id always gives false, even when nothing is stored.
     */
    @Synchronized
    fun isLastSuccessfulTransaction(transactionId: String?): Boolean {
        return zushiPreferences.getString("sync.last.successful.transaction", null)
            .let { lastTransaction -> transactionId != null && lastTransaction == transactionId }
    }

    /**
     * Errors from initialization are passed on to the caller. Repeated calls replace the receivers instead
     * of stacking them.
     */
    suspend fun configureSync() {
        try {
            initInkSpaceIfNeeded()
        } catch (cloudError: CloudError) {
            throw cloudError
        }
        val userDao = UserDao.getInstance(appContext)
        // The stored update date is kept only when there is no user id. It is written back after
        // setAccessToken, which would otherwise leave it unchanged. With a user id, lastUpdateDate
        // is null and nothing is written.
        val lastUpdateDate = userDao.updateDate?.takeIf { userDao.userId == null }
        inkSpace.setAccessToken(userDao.userId, userDao.accessToken)
        lastUpdateDate?.let { userDao.updateSyncDate(it) }
        val fileManager = inkSpace.fileManagerInstance
        // Sync is allowed on any network and auto upload is off. Download starts disabled, and
        // only completeSyncAfterDownloadEnabled turns it on.
        fileManager.setSyncOnlyWithWifi(false)
        fileManager.setAutoUploadStatus(false)
        fileManager.setSyncInterval(30)
        fileManager.setDownloadSyncEnabled(false)

        // Unregistering first stops repeated configureSync calls from stacking receivers that
        // would all write to the same flow.
        downloadReceiver?.let { broadcastManager.unregister(it) }
        // This receiver is given downloadState, the flow that completeSyncAfterDownloadEnabled
        // waits on.
        val syncStatusReceiver = SyncStatusReceiver(downloadState)
        broadcastManager.register(syncStatusReceiver, IntentFilter().apply {
            addAction("renreria.zushi.intent.action.DOWNLOAD_SYNC_STARTED")
            addAction("renreria.zushi.intent.action.DOCUMENT_UPDATED")
            addAction("renreria.zushi.intent.action.DOWNLOAD_SYNC_FAILED")
        })
        downloadReceiver = syncStatusReceiver

        uploadReceiver?.let { broadcastManager.unregister(it) }
        // The upload receiver is given uploadState, the user id and the sync preferences.
        // uploadLibrary later calls its syncDocuments before deciding whether to wait.
        val documentSyncReceiver = DocumentSyncReceiver(uploadState, userDao.userId, zushiPreferences)
        broadcastManager.register(documentSyncReceiver, IntentFilter().apply {
            addAction("renreria.zushi.intent.action.DOCUMENT_UPLOAD_STARTED")
            addAction("renreria.zushi.intent.action.DOCUMENT_UPLOADED")
            addAction("renreria.zushi.intent.action.DOCUMENT_UPLOAD_ERROR")
            addAction("renreria.zushi.intent.action.DOCUMENT_DELETED")
            addAction("renreria.zushi.intent.action.DOCUMENT_RESTORED")
        })
        uploadReceiver = documentSyncReceiver
    }

    suspend fun initInkSpaceIfNeeded() {
        // Only the first successful call creates the client; later calls return at once.
        if (!this::inkSpace.isInitialized) {
            // Suspends until the INKSPACE_INIT broadcast resumes the continuation.
            inkSpace = suspendCoroutine { continuation ->
                val receiver = InkSpaceInitReceiver(continuation)
                // The receiver is registered before initCloudService runs, so an init broadcast
                // sent during that call is not missed.
                broadcastManager.register(
                    receiver,
                    IntentFilter("renreria.zushi.intent.action.INKSPACE_INIT")
                )
                // The client returned here is stored on the receiver. inkSpace becomes whatever
                // value the receiver resumes the continuation with.
                receiver.inkSpace = CloudInkSpace.initCloudService(
                    "YOUR_ZUSHI_APP_KEY",
                    appContext,
                    API.Configuration.PRODUCTION
                )
            }
        }
    }

    /**
     * Returns true when the overall sync status for the user is 0 or the quota flag is set. Throws
     * when the download pass does not complete.
     */
    suspend fun performSync(): Boolean {
        // Download stays off while local books are changed and uploaded, and is turned on only
        // inside completeSyncAfterDownloadEnabled.
        setDownloadSyncEnabled2(false)
        val point = Point()
        // loadCanvasSize fills the Point in place. The same scaler sizes both the applied cloud
        // updates and the uploaded pages.
        preferencesManager.loadCanvasSize(point)
        val layerScaler = LayerScaler(
            appContext.resources,
            point.x,
            point.y
        )
        val library = persistenceManager.loadSortedBooks(false)
        val migratedBooks = ArrayList<Notebook>()
        for (book in library.notebooks) {
            // Collects books that have flag 32 set in stateFlags.
            if (FlagUtils.hasFlag(book.stateFlags, 32)) {
                migratedBooks.add(book)
            }
        }
        if (migratedBooks.isNotEmpty()) {
            val addedDocuments = ArrayList<Int>(migratedBooks.size)
            // Each flagged book loses its cloud link: the flag is cleared, syncId becomes -1,
            // status becomes 1 and the title is made unique in the library. The upload pass then
            // creates a new document for it. For example, flagged books with syncIds 12 and -1
            // give addedDocuments [12].
            for (book in migratedBooks) {
                val syncId = book.syncId
                if (syncId != -1L) {
                    addedDocuments.add(syncId.toInt())
                }
                book.stateFlags = FlagUtils.mergeFlags(book.stateFlags, 32, false)
                book.syncId = -1L
                book.syncStatus = 1
                book.title = DuplicateNames.makeUniqueName(library, book.title, null)
                // Both saves happen before applySync, so the cleared link is stored before the old
                // documents are processed.
                persistenceManager.saveBookStateSync(book, true)
                persistenceManager.updateBookWithPages(book, true)
            }
            // This Intent has the same shape as the one returned by pendingUpdates. It lists the
            // old cloud ids as added documents, so applySync handles them like an incoming update.
            val added = Intent("renreria.zushi.intent.action.DOCUMENT_UPDATED")
            added.putIntegerArrayListExtra("ADDED_DOCUMENTS", addedDocuments)
            documentSyncer.deleteRemovedFiles()
            documentSyncer.applySync(inkSpace.fileManagerInstance, added, layerScaler)
        }
        documentSyncer.deleteRemovedFiles()
        val pendingUpdates = inkSpace.fileManagerInstance.pendingUpdates
        val notificationId = pendingUpdates.getStringExtra("NOTIFICATION_ID")
        // Each notification id is applied at most once. If applySync throws, the id is not
        // recorded, and the next run applies the same updates again.
        if (notificationId != null && !isLastSuccessfulTransaction(notificationId)) {
            documentSyncer.applySync(inkSpace.fileManagerInstance, pendingUpdates, layerScaler)
            // The clear and the commit run under the lock that isLastSuccessfulTransaction also
            // takes. commit writes synchronously, so the id is on disk before the next check.
            synchronized(this) {
                val fileManagerInstance = inkSpace.fileManagerInstance
                try {
                    fileManagerInstance.clearPendingUpdates(notificationId)
                    val edit = zushiPreferences.edit()
                    edit.putString("sync.last.successful.transaction", notificationId)
                    edit.commit()
                } catch (cloudError: CloudError) {
                    throw cloudError
                }
            }
        }
        // The library is reloaded because the steps above may have changed books and their sync
        // ids.
        val loadLibrary = persistenceManager.loadSortedBooks(false)
        // Unless every local book is to be uploaded, only books already linked to a cloud document
        // are kept. For example, syncIds 5 and -1 give just the first book.
        val uploadBooks = if (preferencesManager.isUploadLocalWithZushi) {
            loadLibrary.notebooks
        } else {
            val uploadMarkedBooks = loadLibrary.notebooks
            val markedBooks = ArrayList<Notebook>()
            for (book in uploadMarkedBooks) {
                if (book.syncId != -1L) {
                    markedBooks.add(book)
                }
            }
            markedBooks
        }
        // The upload runs before the download pass. Its result is used only in the error message
        // below.
        val upwardCompleted = uploadLibrary(uploadBooks, layerScaler)
        val downwardCompleted = completeSyncAfterDownloadEnabled()
        if (!downwardCompleted) {
            val cloudError = CloudError.UNEXPECTED_ERROR
            cloudError.fillInStackTrace()
            cloudError.setMessage("Could not complete downward sync! Upward sync completed: $upwardCompleted!")
            throw cloudError
        }
        val overallSyncStatus = DocumentDao.getInstance(appContext).getOverallSyncStatus(
            UserDao.getInstance(appContext).userId
        )
        return overallSyncStatus == 0 || zushiPreferences.getBoolean("sync.quota.exceeded", false)
    }

    /**
     * Requires inkSpace to be initialized.
     */
    fun setDownloadSyncEnabled2(enabled: Boolean) {
        inkSpace.fileManagerInstance.setDownloadSyncEnabled(enabled)
    }

    suspend fun sync() {
        // A second caller returns at once while a run is active, without waiting and without an
        // error.
        if (!syncRunning.compareAndSet(false, true)) return
        try {
            val synced = performSync()
            if (!synced) {
                // A false result from performSync becomes a MigrationException. Exceptions thrown
                // by performSync pass through unchanged, and the finally block still clears the
                // guard.
                throw MigrationException("Zushi sync failed!")
            }
        } finally {
            syncRunning.set(false)
        }
    }

    /**
     * Matches local items with cloud items at three levels: books to documents, pages to pages,
     * page groups to elements. At each level, ids on both sides are kept, local-only ids are
     * marked changed, and cloud-only ids are deleted in the cloud. Example: local {1, 2} and
     * remote {2, 3} keep 2, mark 1 changed and delete 3. Then it uploads every book that
     * SyncStatusCodes.needsUpload selects.
     */
    suspend fun uploadLibrary(
        books: ArrayList<Notebook>,
        scaler: LayerScaler,
    ): Boolean {
        // The local copy shadows the field of the same name.
        val syncProcessor: SyncItems = syncProcessor
        val fileManagerInstance: InkSpaceFileManager = inkSpace.fileManagerInstance
        // checkInterrupted runs between almost every step, so a cancelled thread stops the upload
        // part-way. Items already changed stay changed.
        CancellationUtils.checkInterrupted()
        // A sync id of -1 marks an item without a cloud counterpart.
        val localBooks = HashMap<Long, BookSyncItem>()
        // Books with no cloud id skip matching entirely; the upload loop at the end creates their
        // documents.
        for (book in books) {
            CancellationUtils.checkInterrupted()
            val syncId = book.syncId
            if (syncId != -1L) {
                localBooks[syncId] = BookSyncItem(book)
            }
        }
        CancellationUtils.checkInterrupted()
        val remoteBooks = HashMap<Long, PageDocumentSyncItem>()
        try {
            // Only PageDocument entries count as remote books. If the listing fails, the error is
            // printed and matching uses whatever entries were read. Local books left unmatched are
            // then marked changed.
            for (document in fileManagerInstance.getDocuments(InkSpaceFileManager.SortOrder.ASCENDING)) {
                CancellationUtils.checkInterrupted()
                if (document is PageDocument) {
                    remoteBooks[document.id.toLong()] = PageDocumentSyncItem(
                        document,
                        fileManagerInstance
                    )
                }
            }
        } catch (cloudError: CloudError) {
            cloudError.printStackTrace()
        }
        // Each copy is cut down to the shared ids through its keys view. The original maps then
        // lose those ids, leaving only the unmatched ones on each side.
        val existingBooks = HashMap(localBooks)
        val existingRemoteBooks = HashMap(remoteBooks)
        existingBooks.keys.retainAll(existingRemoteBooks.keys)
        existingRemoteBooks.keys.retainAll(existingBooks.keys)
        localBooks.keys.removeAll(existingBooks.keys)
        remoteBooks.keys.removeAll(existingRemoteBooks.keys)
        for (bookItem in localBooks.values) {
            CancellationUtils.checkInterrupted()
            bookItem.markChanged()
        }
        // Each cloud-only document is deleted in its own call. A failed delete is printed and the
        // loop moves on.
        for (remoteBookItem in remoteBooks.values) {
            CancellationUtils.checkInterrupted()
            val deleteIds = ArrayList<Int>()
            deleteIds.add(remoteBookItem.syncId.toInt())
            try {
                remoteBookItem.fileManager.deleteDocuments(deleteIds)
            } catch (cloudError2: CloudError) {
                cloudError2.printStackTrace()
            }
        }
        for (bookItem in existingBooks.values) {
            // The lookup cannot be null, because both matched maps hold the same key set.
            val coverItem = existingRemoteBooks[bookItem.syncId]!!
            val document: PageDocument = coverItem.item
            CancellationUtils.checkInterrupted()
            val localImages = HashMap<Long, GroupSyncItem>()
            // Local pages are keyed by syncIdLegacy; pages with -1 are left out of matching.
            for (image in (bookItem.item as Notebook).pages) {
                CancellationUtils.checkInterrupted()
                val syncId2 = image.syncIdLegacy
                if (syncId2 != -1L) {
                    localImages[syncId2] = GroupSyncItem(image, bookItem)
                }
            }
            CancellationUtils.checkInterrupted()
            // Cloud pages are keyed by page id. A listing failure is printed, and the pages read
            // so far are used.
            val remotePages = HashMap<Long, PageSyncItem>()
            try {
                for (page in document.pageList) {
                    CancellationUtils.checkInterrupted()
                    remotePages[page.id.toLong()] = PageSyncItem(page, document)
                }
            } catch (cloudError: CloudError) {
                cloudError.printStackTrace()
            }
            val existingImages = HashMap(localImages)
            val existingRemoteImages = HashMap(remotePages)
            existingImages.keys.retainAll(existingRemoteImages.keys)
            existingRemoteImages.keys.retainAll(existingImages.keys)
            localImages.keys.removeAll(existingImages.keys)
            remotePages.keys.removeAll(existingRemoteImages.keys)
            for (imageItem in localImages.values) {
                CancellationUtils.checkInterrupted()
                imageItem.markChanged()
            }
            for (remotePageItem in remotePages.values) {
                CancellationUtils.checkInterrupted()
                try {
                    remotePageItem.document.deletePage(remotePageItem.syncId.toInt())
                } catch (cloudError2: CloudError) {
                    cloudError2.printStackTrace()
                }
            }
            for (imageItem in existingImages.values) {
                val remoteImageItem = existingRemoteImages[imageItem.syncId]!!
                val inkSpacePage: InkSpacePage = remoteImageItem.item
                CancellationUtils.checkInterrupted()
                CancellationUtils.checkInterrupted()
                // Local page contents share one key space: the stroke layer under vectorsSyncId
                // and each image under its syncId. If an image has the same id as the stroke
                // layer, the image replaces it in the map.
                val groupItems = HashMap<Long, SyncItem<*>>()
                val legacyInkId = (imageItem.item as Page).vectorsSyncId
                if (legacyInkId != -1L) {
                    groupItems[legacyInkId] = StrokeGroupSyncItem(imageItem)
                }
                for (localPageImage in (imageItem.item as Page).images) {
                    CancellationUtils.checkInterrupted()
                    val syncId3 = localPageImage.syncId
                    if (syncId3 != -1L) {
                        groupItems[syncId3] = CollectionSyncItem(localPageImage, imageItem)
                    }
                }
                CancellationUtils.checkInterrupted()
                // Despite its name, this map holds the cloud page's elements, keyed by element id.
                val localPageElements = HashMap<Long, ElementSyncItem>()
                try {
                    for (element in inkSpacePage.elements) {
                        CancellationUtils.checkInterrupted()
                        localPageElements[element.id.toLong()] = ElementSyncItem(
                            element,
                            inkSpacePage
                        )
                    }
                } catch (cloudError3: CloudError) {
                    cloudError3.printStackTrace()
                }
                val existingGroupItems = HashMap(groupItems)
                val existingLocalPageElements = HashMap(localPageElements)
                existingGroupItems.keys.retainAll(existingLocalPageElements.keys)
                existingLocalPageElements.keys.retainAll(existingGroupItems.keys)
                groupItems.keys.removeAll(existingGroupItems.keys)
                localPageElements.keys.removeAll(existingLocalPageElements.keys)
                for (groupItem in groupItems.values) {
                    CancellationUtils.checkInterrupted()
                    groupItem.markChanged()
                }
                // Cloud elements with no local stroke layer or image are deleted from the cloud
                // page.
                for (localPageElementItem in localPageElements.values) {
                    CancellationUtils.checkInterrupted()
                    try {
                        localPageElementItem.page.deleteElement(localPageElementItem.syncId.toInt())
                    } catch (cloudError4: CloudError) {
                        cloudError4.printStackTrace()
                    }
                }
            }
        }
        // Each matched book is saved with its pages through the processor's persistence before the
        // upload pass runs.
        for (bookItem in existingBooks.values) {
            CancellationUtils.checkInterrupted()
            syncProcessor.context.updateBookWithPages(bookItem.item as Notebook, false)
        }
        val uploadFileManager: InkSpaceFileManager = inkSpace.fileManagerInstance
        CancellationUtils.checkInterrupted()
        // Uploads every book passed in for which needsUpload accepts its syncId and syncStatus,
        // whether or not it was matched above.
        for (book in books) {
            CancellationUtils.checkInterrupted()
            if (SyncStatusCodes.needsUpload(book.syncId, book.syncStatus)) {
                CancellationUtils.checkInterrupted()
                val size = Point(scaler.size.x, scaler.size.y)
                // A scale of zero or below is replaced by the device default before any image
                // scale is derived from it.
                if (book.scale <= 0.0f) {
                    book.scale = NotebookFactory.getScaleForDevice(CloudInkSpace.getCloudInkSpaceContext())
                }
                val isNewDocument = book.syncId == -1L
                // isNewDocument is captured before syncId is overwritten. The page and image
                // resets below still follow the original state.
                val document: PageDocument = if (isNewDocument) {
                    uploadFileManager.createPageDocument()
                } else {
                    uploadFileManager.getDocument(book.syncId.toInt()) as PageDocument
                }
                CancellationUtils.checkInterrupted()
                document.setPreviewImageRequired(true)
                CancellationUtils.checkInterrupted()
                // The name and page number are written only when they differ from the cloud
                // values.
                val name = document.name
                if (name == null || name != book.title) {
                    document.name = book.title
                }
                // The metadata keys are written with the values as given: "coverId" holds the book
                // width and "paperId" holds the book height.
                ElementWriter.setDocumentMetadata(document, "applicationName", fileMetaSyncer.propertyName)
                ElementWriter.setDocumentMetadata(document, "fileVersion", fileMetaSyncer.fileVersion)
                ElementWriter.setDocumentMetadata(document, "styleId", book.bookId.toString())
                ElementWriter.setDocumentMetadata(document, "coverId", book.width.toString())
                ElementWriter.setDocumentMetadata(document, "paperId", book.height.toString())
                book.syncId = document.id.toLong()
                val width = size.x
                val height = size.y
                val scale = scaler.density
                // The paper resource is chosen from the book's style and its height value.
                val paperResource = fileMetaSyncer.documentStore.getStyle(book.bookId, true).getPaperResId(book.height)
                val cloudContext = CloudInkSpace.getCloudInkSpaceContext()
                CancellationUtils.checkInterrupted()
                // The paper bitmap is scaled by device scale times density into the scaler's width
                // and height. If decoding fails, background stays null and the previews fall back
                // to a blank bitmap.
                var background = BitmapFactory.decodeResource(cloudContext.resources, paperResource)
                if (background != null) {
                    val request = BitmapSaver.TransformParams.create(
                        background,
                        DeviceUtils.getScale(cloudContext, book) * scale,
                        Rect(0, 0, width, height)
                    )
                    CancellationUtils.checkInterrupted()
                    background = BitmapSaver.transformBitmap(request)
                }
                for (page in book.pages) {
                    CancellationUtils.checkInterrupted()
                    // In a new document every page is created fresh, so the old page ids are
                    // discarded.
                    if (isNewDocument) {
                        page.syncIdLegacy = -1L
                    }
                    if (SyncStatusCodes.needsUpload(page.syncIdLegacy, page.syncStatus)) {
                        CancellationUtils.checkInterrupted()
                        val pageSyncId = page.syncIdLegacy
                        val inkSpacePage: InkSpacePage
                        // A new cloud page forces a preview upload and a fresh ink element for the
                        // page.
                        if (pageSyncId == -1L) {
                            inkSpacePage = document.createPage()
                            page.legacyDirty = true
                            page.vectorsSyncId = -1L
                        } else {
                            inkSpacePage = document.getPage(pageSyncId.toInt())
                        }
                        CancellationUtils.checkInterrupted()
                        val number = page.number.toString()
                        CancellationUtils.checkInterrupted()
                        val metaData = inkSpacePage.getMetaData("number")
                        if (metaData == null || metaData != number) {
                            CancellationUtils.checkInterrupted()
                            inkSpacePage.addMetaData("number", number)
                        }
                        page.syncIdLegacy = inkSpacePage.id.toLong()
                        CancellationUtils.checkInterrupted()
                        // Ink is uploaded only when it needs upload and the vector file exists on
                        // disk. It is rendered, then its file is written into the element.
                        if (SyncStatusCodes.needsUpload(page.vectorsSyncId, page.vecGraphicsSyncFlags) &&
                            page.vectorGraphicsUri?.let { fileMetaSyncer.pathResolver.toFile(it).exists() } == true
                        ) {
                            val inkElementId = page.vectorsSyncId
                            val inkElement: InkSpaceElement = if (inkElementId == -1L) {
                                inkSpacePage.createInkElement()
                            } else {
                                inkSpacePage.getElement(inkElementId.toInt()) as InkElement
                            }
                            page.vectorsSyncId = inkElement.id.toLong()
                            val bounds = RectF(0.0f, 0.0f, scaler.size.x.toFloat(), scaler.size.y.toFloat())
                            PageRenderer.renderInk(
                                page,
                                fileMetaSyncer.filePersistence,
                                fileMetaSyncer.renderer,
                                fileMetaSyncer.dataPersistence,
                                bounds
                            )
                            fileMetaSyncer.writeElementData(page.vectorGraphicsUri, inkElement)
                            page.vecGraphicsSyncFlags = 3
                        }
                        for (image in page.images) {
                            CancellationUtils.checkInterrupted()
                            // Images on a newly created page lose their ids, so each one is
                            // created again.
                            if (pageSyncId == -1L) {
                                image.syncId = -1L
                            }
                            if (SyncStatusCodes.needsUpload(image.syncId, image.syncStatus)) {
                                CancellationUtils.checkInterrupted()
                                // A deleted image is removed from the cloud only if it has an id.
                                // Either way its syncStatus stays unchanged.
                                if (image.deleted) {
                                    val imageSyncId = image.syncId
                                    if (imageSyncId != -1L) {
                                        inkSpacePage.deleteElement(imageSyncId.toInt())
                                        image.syncId = -1L
                                    }
                                } else {
                                    val imageSyncId = image.syncId
                                    val imageElement: ImageElement
                                    val created: Boolean
                                    if (imageSyncId == -1L) {
                                        imageElement = inkSpacePage.createImageElement()
                                        image.syncId = imageElement.id.toLong()
                                        created = true
                                    } else {
                                        imageElement = inkSpacePage.getElement(imageSyncId.toInt()) as ImageElement
                                        created = false
                                    }
                                    // Image data is written only when the element is created.
                                    // Existing elements get only their metadata refreshed.
                                    if (created) {
                                        fileMetaSyncer.writeElementData(image.imageUri, imageElement)
                                    }
                                    val bookScale = image.pageObject.book.scale
                                    val position = PageUtils.screenToPage(image, scaler, fileMetaSyncer.scaleEnabled)
                                    val imageScale = PageUtils.getEffectiveScale(image, fileMetaSyncer.scaleEnabled)
                                    ElementWriter.setElementMetadata(imageElement, "position", PointFormat.formatPointF(position))
                                    ElementWriter.setElementMetadata(imageElement, "rotation", image.rotation.toString())
                                    // Scale is stored relative to the book scale. For example, an
                                    // effective scale of 2.0 with a book scale of 0.5 stores
                                    // "4.0".
                                    ElementWriter.setElementMetadata(imageElement, "scale", (imageScale / bookScale).toString())
                                    ElementWriter.setElementMetadata(imageElement, "zOrder", image.zOrder.toString())
                                    ElementWriter.setElementMetadata(imageElement, "width", image.width.toString())
                                    ElementWriter.setElementMetadata(imageElement, "height", image.height.toString())
                                    image.syncStatus = 3
                                }
                            }
                        }
                        // A preview is built only for pages whose legacyDirty flag is set.
                        val preview: ByteArray? = if (page.legacyDirty) {
                            val strokesUri = page.rasterGraphicsUri
                            val file: File? = if (strokesUri != null) {
                                fileMetaSyncer.pathResolver.toFile(strokesUri)
                            } else {
                                null
                            }
                            // The initial buffer is a quarter of the background bitmap's byte
                            // count. For example, 1000 by 1000 ARGB_8888 is 4,000,000 bytes,
                            // giving 1,000,000. When a stroke file exists, its length replaces
                            // this estimate.
                            var bufferSize = (background?.byteCount ?: 0) / 4
                            val strokes = file?.takeIf { it.isFile && it.length() > 0L }
                                ?.let { BitmapFactory.decodeFile(it.absolutePath) }
                            val composed: Bitmap
                            // With strokes, the page thumbnail is reused as the canvas if there is
                            // one, otherwise a new bitmap is created. The background and then the
                            // strokes are drawn onto it.
                            if (file != null && strokes != null) {
                                bufferSize = file.length().toInt()
                                composed = page.thumbnail ?: Bitmap.createBitmap(
                                    background?.width ?: width,
                                    background?.height ?: height,
                                    Bitmap.Config.ARGB_8888
                                )
                                val canvas = Canvas(composed)
                                background?.let { canvas.drawBitmap(it, 0.0f, 0.0f, null) }
                                canvas.drawBitmap(strokes, 0.0f, 0.0f, null)
                                strokes.recycle()
                            } else {
                                // Without strokes, the preview is the scaled background alone, or
                                // a blank bitmap when no background was decoded.
                                composed = background ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            }
                            val stream = ByteArrayOutputStream(bufferSize)
                            // JPEG at quality 80. The thumbnail is cleared after encoding.
                            composed.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                            val bytes = stream.toByteArray()
                            page.thumbnail = null
                            bytes
                        } else {
                            null
                        }
                        if (preview != null) {
                            // The thread blocks on the latch until the cloud callback arrives. An
                            // error stops the whole upload before this page is marked done.
                            val future = CloudResponseFuture<Int>()
                            CancellationUtils.checkInterrupted()
                            inkSpacePage.setPreviewImage(preview, future)
                            future.latch.await()
                            val error = future.error
                            if (error != null) {
                                throw error
                            }
                        }
                        // The page is marked done and saved only after its preview has been
                        // accepted.
                        page.legacyDirty = false
                        page.syncStatus = 3
                        CancellationUtils.checkInterrupted()
                        fileMetaSyncer.dataPersistence.updatePage(page)
                    }
                }
                // The scaled background is recycled only once all pages of the book are done.
                background?.recycle()
                // The book is marked done only when the stored copy has the same revision as this
                // one. If the book was changed during the upload, its status is left as is and the
                // next run uploads it again.
                if (fileMetaSyncer.dataPersistence.getBookById(book.id, true).revision() == book.revision()) {
                    book.syncStatus = 3
                    CancellationUtils.checkInterrupted()
                    fileMetaSyncer.dataPersistence.updateBookWithPages(book, false)
                }
            }
        }
        // With nothing queued and no pending requests, this publishes COMPLETED and returns true
        // without a cloud sync.
        return if (DocumentDao.getInstance(appContext).getDocumentsToSync(
                UserDao.getInstance(
                    appContext
                ).userId
            ).size == 0
            && !MiscDao.getInstance().isPendingRequestsAvailable
        ) {
            uploadState.value = Result.success(SyncState.COMPLETED)
            true
        } else {
            // The wait is skipped only when the upload receiver exists and syncDocuments returns
            // true. In every other case a cloud sync starts.
            val shouldWaitForCallbacks =
                uploadReceiver == null || uploadReceiver!!.syncDocuments(
                    appContext, null, false, true
                ) != true
            if (!shouldWaitForCallbacks) return true
            // The reset must come before sync starts, so a COMPLETED value left from an earlier
            // run cannot end the wait.
            uploadState.value = Result.success(SyncState.PENDING)
            inkSpace.fileManagerInstance.sync()
            // The wait lasts up to 600,000 ms, which is 10 minutes. A timeout or a failure state
            // gives false rather than an exception.
            withTimeoutOrNull(600000L) {
                uploadState.first {
                    it.isFailure ||
                        it.getOrNull() == SyncState.COMPLETED
                }.isSuccess
            } ?: false
        }
    }
}
