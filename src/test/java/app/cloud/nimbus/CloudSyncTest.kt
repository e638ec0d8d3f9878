package app.cloud.nimbus

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.auth.NimbusCloudUser
import app.auth.nimbus.AccessToken
import app.auth.nimbus.NimbusAuthenticator
import app.ink.NotebookFactory
import app.model.Directory
import app.network.RetrofitNimbusCloudStorage
import app.result.Result
import app.storage.DataPersistence
import app.torvelia.StyleManager
import com.renreria.bamboopapertab.cloud.nimbus.NimbusSyncWorker
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.LocalServers
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.renreria.bamboopapertab.LibraryActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.content.DialogInterface
import app.conflicts.ConflictDialogBase
import app.state.ResolutionState
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import com.renreria.ink.willformat.Paths
import com.renreria.ink.willformat.View
import com.renreria.ink.willformat.WILLReader2
import org.junit.Assert.assertArrayEquals
import android.view.MotionEvent
import com.renreria.bamboopapertab.editor.EditorJobsTest
import org.robolectric.annotation.GraphicsMode

/** Notebooks synced with the cloud storage stand-in by the sync and conflict workers. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var user: NimbusCloudUser
    private lateinit var server: RetrofitNimbusCloudStorage
    // held here, so that the workers find the same sync manager with its conflicts
    private lateinit var manager: NimbusSyncManager
    private val library get() = context.getSystemService("dataPersistenceManager") as DataPersistence

    @Before
    fun signIn() {
        // the process-wide instances of an earlier test hold that test's application; the start of
        // this one made its own only where none was left
        val service = android.support.v4.media.ResourceParser.cloudService(context)
        if (NimbusCloudService::class.java.getDeclaredField("appContext").apply { isAccessible = true }.get(service) !== context) {
            NimbusCloudAuthentication.instance = null
            app.prefs2.TokenStore.instance = null
            app.prefs2.SyncPreferences.instance = null
            for (owner in listOf(UserStorageProvider::class.java, com.renreria.bamboopapertab.cloud.AppNetworkMonitor::class.java)) {
                owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
        }
        LocalServers.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val authentication = NimbusCloudAuthentication.getInstance(context)
        val tokens = NimbusAuthenticator.tokenRepository.service
            .register(SignUpRequest("sync-${UUID.randomUUID()}@mail.example", "US", "en", "Ada", "Lovelace", "Secret#2024x"))
            .blockingGet().body()!!
        NimbusAuthenticator.profilePreferences.saveTokens(tokens.accessToken, tokens.refreshToken)
        NimbusAuthenticator.accessToken = AccessToken(tokens.accessToken)
        // what the sign-in screen's result does: deleted notebooks wait for the sync from here on
        android.support.v4.media.ResourceParser.cloudService(context).handleActivityResult(65355, 65356, null)
        user = authentication.user as NimbusCloudUser
        server = RetrofitNimbusCloudStorage(user.accessTokenProvider)
    }

    private fun sync() = runBlocking { TestListenableWorkerBuilder<NimbusSyncWorker>(context).build().doWork() }

    private fun serverTree(): Directory = runBlocking { (server.getDirectory(null, true) as Result.Success).value }

    private fun newBook(title: String, pages: Int): Long {
        val book = NotebookFactory.createNotebook(StyleManager.getInstance(context).defaultStyle, pages, 1f)
        book.title = title
        // the library as the introduction stores it on the first start
        library.storeLibrarySync(app.ink.NotebookList().apply { notebooks.add(book); selectedNotebook = book })
        return book.id
    }

    @Test
    fun aNotebookMadeOnTheDeviceReachesTheServer() {
        newBook("Sketches", 2)

        assertEquals(ListenableWorker.Result.success(), sync())

        val directory = serverTree().directories.orEmpty().single { it.label == "Sketches" }
        assertEquals(2, directory.documents.orEmpty().size)
    }

    @Test
    fun aNotebookAddedOnTheServerReachesTheLibrary() {
        val added = runBlocking {
            (server.addDirectory("From the web", null, null, emptyMap(), emptyList(), null, null) as Result.Success).value
        }

        assertEquals(ListenableWorker.Result.success(), sync())

        assertEquals("From the web", library.getBookByNimbusId(added.id)?.title)
    }

    @Test
    fun aRenameANewCoverAndPaperAndDeletionsReachTheServerAtTheNextSync() {
        val renamed = newBook("Draft", 2)
        val deleted = newBook("Old", 1)
        assertEquals(ListenableWorker.Result.success(), sync())

        // what the library's preview does on a rename with another cover and paper
        val style = StyleManager.getInstance(context).defaultStyle
        val book = library.getBookById(renamed, true)
        book.title = "Final"
        book.width = style.covers.first { it.coverId != book.width }.coverId
        book.height = style.papers.first { it.id != book.height }.id
        book.syncStatus = 1
        library.updateBookRecordSync(book)
        // what the page browser does on deleting the last page
        val edited = library.getBookWithPages(renamed)
        val page = edited.pages.removeAt(1).apply { syncStatus = 4 }
        edited.syncStatus = 1
        library.markPageForDeletionAsync(page)
        edited.setLastViewedPage(edited.pages[0])
        library.updateBook(edited)
        // and the library's delete
        library.deleteBookAsync(library.getBookById(deleted, false), null)
        while (library.getBookById(deleted, true)?.deleted != true) Thread.sleep(20)
        assertEquals(ListenableWorker.Result.success(), sync())

        val directory = serverTree().directories.orEmpty().single()
        assertEquals("Final", directory.label)
        assertEquals(book.width.toString(), directory.properties?.get("coverTypeIndex"))
        assertEquals(book.height.toString(), directory.properties?.get("paperTypeIndex"))
        assertEquals(listOf(edited.pages[0].nimbusId), directory.documents.orEmpty().map { it.documentId })
        assertEquals(null, library.getBookById(deleted, true))
        assertEquals(null, library.findPage(page.nimbusId))
        assertEquals(null, serverTree().documents.orEmpty().find { it.documentId == page.nimbusId })
    }

    @Test
    fun aNotebookSyncedFromAnotherDeviceComesWithItsStrokes() {
        val drawn = newBook("Drawn elsewhere", 1)
        val pageFiles = context.getSystemService("filePersistenceManager") as app.storage.ImageStore
        val stroke = app.ink.StrokeInfo(8).apply {
            stride = 4
            blendMode = com.renreria.ink.rasterization.BlendMode.BLENDMODE_NORMAL
        }
        pageFiles.saveImage(app.storage.PageData(listOf(stroke), android.graphics.RectF(0f, 0f, 100f, 100f)), 1f,
            library.getBookWithPages(drawn).pages[0].vectorGraphicsUri)
        assertEquals(ListenableWorker.Result.success(), sync())
        val directoryId = library.getNimbusBook(drawn).nimbusId
        // this device forgets the notebook: from here on it is one that another device made
        library.deleteBooks(listOf(library.getBookWithPages(drawn)), false, false)

        assertEquals(ListenableWorker.Result.success(), sync())

        val downloaded = library.getBookWithPages(library.getBookByNimbusId(directoryId)!!.id)
        assertEquals(1, pageFiles.loadImage(downloaded.pages[0].vectorGraphicsUri, 1f, android.graphics.RectF())?.pages?.size)
    }

    /** The book opened in the editor as the library opens it, a stroke drawn on its first page, then closed; the page's strokes. */
    private fun drawAStroke(bookId: Long): Int {
        val editor = EditorJobsTest.openEditor(bookId)
        settle(editor.get())
        EditorJobsTest.drawStroke(editor.get(), 100f, 100f, MotionEvent.TOOL_TYPE_FINGER)
        val strokes = editor.get().creationModeController.documentSource.getStrokes().size
        editor.pause().stop()
        settle(editor.get())
        editor.destroy()
        return strokes
    }

    /** Lets the editor's page loads and saves end: their callbacks come between the frames of the windows still drawing, as the clock moves. */
    private fun settle(editor: com.renreria.bamboopapertab.CreationModeActivity) {
        val pages = editor.creationModeController.pageNavigator.pagePersistence
        for (i in 0 until 200) {
            shadowOf(editor.creationModeController.documentSource.renderThread2.looper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
            val saved = synchronized(pages.waitingLoads) { pages.waitingLoads.isEmpty() && !pages.paused }
            if (saved && synchronized(pages.pendingLoads) { pages.pendingLoads.isEmpty() && !pages.dirty }) return
        }
        throw AssertionError("the editor's pages did not settle")
    }

    /** The stroke file of the book's page here. */
    private fun strokeData(bookId: Long): ByteArray {
        val page = library.getPage(library.getBookById(bookId, false).pages.single().id, false)
        return (context.getSystemService("pathResolver") as app.storage.PathResolver).toFile(page.vectorGraphicsUri).readBytes()
    }

    /** The strokes of the book's page as the server holds it: the paths of its WILL document. */
    private fun serverStrokeData(bookId: Long): ByteArray {
        val id = library.getBookById(bookId, false).pages.single().nimbusId
        val link = serverTree().documents.orEmpty().single { it.documentId == id }.temporaryWill2Link!!
        val factory = UserStorageProvider.getInstance(context).getMigration().localStorage.pageUriProvider.documentFactory
        val document = runBlocking { (server.getDocumentStream(android.net.Uri.parse(link)) as Result.Success).value }.use { WILLReader2(factory, it).read() }
        val view = document.sections.first().findChildren(8)!!.first { it is View } as View
        return (view.viewTarget!!.findChildrenRecursivly(6)!!.single() as Paths).inputStream.readBytes()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun strokesAddedToASyncedPageReachTheServerAtTheNextSync() {
        EditorJobsTest().startTheProgram()
        val bookId = newBook("Sketches", 1)
        sync()

        assertEquals(1, drawAStroke(bookId))
        assertEquals(ListenableWorker.Result.success(), sync())

        assertEquals(2, serverVersion(bookId))
        assertTrue(strokeData(bookId).isNotEmpty())
        assertArrayEquals(strokeData(bookId), serverStrokeData(bookId))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPageDrawnOnHereAndChangedOnTheServerBringsUpTheConflictDialogWhoseChoicesKeepOneVersionOnBothSides() {
        EditorJobsTest().startTheProgram()
        val opened = openLibrary(online = true)
        /** The book opened from the library, a stroke drawn in the editor, and back to the library, which syncs. */
        fun drawFromTheLibrary(bookId: Long): Int {
            opened.pause().stop()
            return drawAStroke(bookId).also {
                opened.start().resume()
                runQueuedWork()
            }
        }
        try {
            for ((title, choice) in listOf("Keep local" to DialogInterface.BUTTON_NEGATIVE, "Keep server" to DialogInterface.BUTTON_POSITIVE,
                    "Keep both" to DialogInterface.BUTTON_NEUTRAL)) {
                val bookId = newBook(title, 1)
                drawFromTheLibrary(bookId)
                val serverStrokes = serverStrokeData(bookId)
                // another device saves the page, and a second stroke is drawn here
                anotherDeviceSavesThePage(bookId)
                assertEquals(2, drawFromTheLibrary(bookId))
                val localStrokes = strokeData(bookId)

                val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                assertTrue(title, dialog.isShowing)
                dialog.getButton(choice).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                runQueuedWork()

                val kept = if (choice == DialogInterface.BUTTON_NEGATIVE) localStrokes else serverStrokes
                assertArrayEquals(title, kept, strokeData(bookId))
                assertArrayEquals(title, kept, serverStrokeData(bookId))
                if (choice == DialogInterface.BUTTON_NEUTRAL) {
                    // the copy keeps this device's strokes, here and on the server
                    val copy = library.loadSortedBooks(false).notebooks.single { it.id != bookId && it.title.startsWith(title) }.id
                    assertArrayEquals(localStrokes, strokeData(copy))
                    assertArrayEquals(localStrokes, serverStrokeData(copy))
                }
            }
        } finally {
            // the library leaves, so that no later test's broadcasts reach it
            opened.pause().stop().destroy()
        }
    }

    /** Another device saves the synced page of the book again: the server raises its version. */
    private fun anotherDeviceSavesThePage(bookId: Long) {
        val page = library.getBookById(bookId, false).pages.single()
        val link = serverTree().documents.orEmpty().single { it.documentId == page.nimbusId }.temporaryWill2Link!!
        val file = java.io.File(context.cacheDir, "server-edit.will")
        runBlocking {
            file.writeBytes((server.getDocumentStream(android.net.Uri.parse(link)) as Result.Success).value.readBytes())
            server.updateWill2Document(page.nimbusId, page.nimbusVersion, android.net.Uri.fromFile(file), false)
        }
    }

    /** A synced one-page book whose page changed both here and on the server; returns its id. */
    private fun bookInConflict(title: String = "Shared"): Long {
        manager = UserStorageProvider.getInstance(context).getSyncManager(user)!!
        val bookId = newBook(title, 1)
        sync()
        val page = library.getBookById(bookId, false).pages.single()
        anotherDeviceSavesThePage(bookId)
        library.updatePageSync(app.ink.NimbusPage(page.id, page.nimbusId, page.nimbusVersion, 1))
        library.updateBookSync(app.ink.NimbusBook(bookId, 0L, 1, null), true)
        sync()
        assertNotNull(manager.conflictsByBookId[bookId])
        return bookId
    }

    private fun serverVersion(bookId: Long) = library.getBookById(bookId, false).pages.single().nimbusId.let { id ->
        serverTree().documents.orEmpty().single { it.documentId == id }.versionNumber
    }

    /** Wi-Fi, or a network without internet, as the connectivity service reports it to its callbacks. */
    private fun network(online: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            if (online) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /** The library as the launcher opens it; the process comes to the foreground with it. */
    private fun openLibrary(online: Boolean): ActivityController<LibraryActivity> {
        context.getSharedPreferences(context.packageName + ".pref", Context.MODE_PRIVATE).edit()
            .putBoolean("firstRun", false).putInt("lastRunAppVersion", 1).commit()
        network(online)
        // the cloud button's animation runs while a sync or a choice runs: frames come as the clock moves
        ShadowChoreographer.setPaused(true)
        // what androidx.startup's ProcessLifecycleInitializer does on a device when the first activity starts
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.STARTED
        return Robolectric.buildActivity(LibraryActivity::class.java).setup().also { runQueuedWork() }
    }

    /** Runs the queued work as the system does once its network constraint is met, until none is left. */
    private fun runQueuedWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val open = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
        var quiet = 0
        repeat(600) {
            val unfinished = WorkManager.getInstance(context).getWorkInfos(open).get()
            unfinished.filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
                driver.setAllConstraintsMet(it.id)
                driver.setInitialDelayMet(it.id)
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            quiet = if (unfinished.isEmpty()) quiet + 1 else 0
            // and the cloud button's animation settles
            if (quiet == 3) return shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            Thread.sleep(50)
        }
        throw AssertionError("the queued work did not finish")
    }

    private fun labels() = serverTree().directories.orEmpty().map { it.label }

    @Test
    fun theLibrarySyncsOnANetworkChangeAfterAnEditAndOnResume() {
        val bookId = newBook("Sketches", 1)
        val opened = openLibrary(online = false)
        assertEquals(emptyList<String>(), labels())

        network(online = true)
        runQueuedWork()
        assertEquals(listOf("Sketches"), labels())

        // a rename confirmed in the book's preview
        val book = library.getBookById(bookId, false).apply { title = "Final" }
        opened.get().libraryController.popupCallback.onBookChanged(1, book, true)
        runQueuedWork()
        assertEquals(listOf("Final"), labels())

        val added = runBlocking {
            (server.addDirectory("From the web", null, null, emptyMap(), emptyList(), null, null) as Result.Success).value
        }
        opened.pause().resume()
        runQueuedWork()
        assertEquals("From the web", library.getBookByNimbusId(added.id)?.title)
    }

    @Test
    fun theLibraryShowsTheSyncState() {
        newBook("Sketches", 1)
        val button = openLibrary(online = false).get().libraryController.libraryView.cloudButton
        assertSame(button.disconnectedIcon, button.syncStatusView.drawable)

        network(online = true)
        runQueuedWork()
        assertSame(button.synchronizedIcon, button.syncStatusView.drawable)

        // the server refuses the session at the next sync
        NimbusAuthenticator.profilePreferences.saveTokens(user.accessTokenProvider.getToken() + "x", "refused")
        android.support.v4.media.ResourceParser.cloudService(context).requestSync()
        runQueuedWork()
        val alert = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message)!!
        assertEquals(context.getString(com.renreria.bamboopapertab.R.string.cloud_alert_session_expired_text), alert.text.toString())
    }

    /** The task the service's timer holds for its next tick, if any. */
    private fun nextTick(timer: java.util.Timer): java.util.TimerTask? {
        val queue = java.util.Timer::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(timer)
        return (queue.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(queue) as Array<*>)[1] as java.util.TimerTask?
    }

    @Test
    fun thePeriodicSyncRunsWhileTheAppIsInTheForeground() {
        newBook("Sketches", 1)
        openLibrary(online = true)
        val service = android.support.v4.media.ResourceParser.cloudService(context)
        val added = runBlocking {
            (server.addDirectory("From the web", null, null, emptyMap(), emptyList(), null, null) as Result.Success).value
        }
        runQueuedWork()
        assertEquals(null, library.getBookByNimbusId(added.id))

        // the tick due 15 minutes after the process came to the foreground
        val timer = NimbusCloudService::class.java.getDeclaredField("refreshTimer").apply { isAccessible = true }.get(service) as java.util.Timer
        nextTick(timer)!!.run()
        runQueuedWork()
        assertEquals("From the web", library.getBookByNimbusId(added.id)?.title)

        // the process goes to the background: no tick is left
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        assertEquals(null, nextTick(timer))
    }

    @Test
    fun theEndOfTheConflictWorkDuringATimerTickLetsBothGoOn() {
        val service = android.support.v4.media.ResourceParser.cloudService(context)
        val main = Thread.currentThread()
        val holding = java.util.concurrent.CountDownLatch(1)
        var mainHeldTheStateLock = false
        // the timer's tick: the service's monitor first, then its state lock
        val tick = Thread {
            synchronized(service) {
                holding.countDown()
                val until = System.currentTimeMillis() + 5000
                while (main.state != Thread.State.BLOCKED && System.currentTimeMillis() < until) Thread.sleep(10)
                val held = java.lang.management.ManagementFactory.getThreadMXBean()
                    .getThreadInfo(longArrayOf(main.id), true, false)[0].lockedMonitors.map { it.identityHashCode }
                // waiting for a state lock that the main thread holds while it waits for this monitor would never end
                mainHeldTheStateLock = System.identityHashCode(service.stateLock) in held
                if (!mainHeldTheStateLock) service.hasPendingOperations()
            }
        }.apply { start() }
        holding.await()

        // the conflict work's end, as its observer hands it on the main thread
        NimbusCloudService::class.java.getDeclaredMethod("onConflictsResolved", List::class.java)
            .apply { isAccessible = true }.invoke(service, emptyList<WorkInfo>())
        tick.join()

        assertEquals(false, mainHeldTheStateLock)
    }

    @Test
    fun theLibrarysConflictDialogsHandTheChoicesToTheResolutionWorker() {
        // one book in conflict: a dialog of its own, where keep local is chosen
        val single = bookInConflict("Shared")
        val singleBefore = serverVersion(single)
        val opened = openLibrary(online = true)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the library shows the sync running while the choice is carried out
        assertEquals(2, opened.get().libraryController.libraryView.cloudButton.syncStatus)
        runQueuedWork()
        assertEquals(singleBefore + 1, serverVersion(single))

        // two books: the list, keep local for the first, keep server for all the others
        val first = bookInConflict("First")
        val second = bookInConflict("Second")
        val firstBefore = serverVersion(first)
        opened.pause().resume()
        runQueuedWork()
        val list = opened.get().supportFragmentManager.findFragmentByTag("conflicts_fragment") as ConflictDialogBase
        val rows = list.recyclerView!!
        val firstRow = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<android.widget.TextView>(com.renreria.bamboopapertab.R.id.conflict_title)!!.text == "First" }
        firstRow.findViewById<android.view.View>(com.renreria.bamboopapertab.R.id.conflict_keep_local)!!.performClick()
        list.keepAllServerButton!!.performClick()
        runQueuedWork()
        assertEquals(firstBefore + 1, serverVersion(first))
        assertEquals(serverVersion(second), library.getBookById(second, false).pages.single().nimbusVersion)

        // cancelling skips: the single book's dialog, then the list with that book and another
        val button = opened.get().libraryController.libraryView.cloudButton
        val skipped = mutableListOf<Long>()
        for (title in listOf("Skipped", "Skipped too")) {
            skipped += bookInConflict(title)
            val before = skipped.map { serverVersion(it) to library.getBookById(it, false).pages.single().nimbusVersion }
            opened.pause().resume()
            runQueuedWork()
            val dialog = if (skipped.size == 1) ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                else (opened.get().supportFragmentManager.findFragmentByTag("conflicts_fragment") as ConflictDialogBase).requireDialog()
            dialog.cancel()
            runQueuedWork()
            // nothing was carried out: both sides kept, the books still in conflict, the library shows it
            assertEquals(before, skipped.map { serverVersion(it) to library.getBookById(it, false).pages.single().nimbusVersion })
            assertEquals(skipped.map { ResolutionState.IGNORED }, android.support.v4.media.ResourceParser.cloudService(context).transfers.map { it.state })
            assertTrue(skipped.all { manager.conflictsByBookId[it] != null })
            assertSame(button.errorIcon, button.syncStatusView.drawable)
        }
    }
}
