package app.cloud.nimbus

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.auth.NimbusCloudUser
import app.auth.nimbus.AccessToken
import app.auth.nimbus.NimbusAuthenticator
import app.ink.NotebookFactory
import app.model.Directory
import app.network.RetrofitNimbusCloudStorage
import app.result.Result
import app.storage.DataPersistence
import app.torvelia.StyleManager
import auth2.AccessTokenProvider
import com.renreria.bamboopapertab.cloud.nimbus.NimbusConflictResolutionWorker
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
import java.util.UUID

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
        // the process-wide instances of an earlier test hold that test's application
        NimbusCloudAuthentication.instance = null
        app.prefs2.TokenStore.instance = null
        app.prefs2.SyncPreferences.instance = null
        for (owner in listOf(UserStorageProvider::class.java, com.renreria.bamboopapertab.cloud.AppNetworkMonitor::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        LocalServers.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val authentication = NimbusCloudAuthentication.getInstance(context)
        val tokens = NimbusAuthenticator.tokenRepository.service
            .register(SignUpRequest("sync-${UUID.randomUUID()}@mail.example", "US", "en", "Ada", "Lovelace", "Secret#2024x"))
            .blockingGet().body()!!
        NimbusAuthenticator.profilePreferences.saveTokens(tokens.accessToken, tokens.refreshToken)
        NimbusAuthenticator.accessToken = AccessToken(tokens.accessToken)
        authentication.refreshAuthState()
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
    fun aRenameAndADeletionReachTheServerAtTheNextSync() {
        // signed in as the program is after the sign-in screen: deleted notebooks wait for the sync
        android.support.v4.media.a_2.c(context).handleActivityResult(65355, 65356, null)
        val renamed = newBook("Draft", 1)
        val deleted = newBook("Old", 1)
        assertEquals(ListenableWorker.Result.success(), sync())

        // what the library does on a rename and on a delete
        val book = library.getBookById(renamed, true)
        book.title = "Final"
        book.syncStatus = 1
        library.updateBookRecordSync(book)
        library.deleteBookAsync(library.getBookById(deleted, false), null)
        while (library.getBookById(deleted, true)?.deleted != true) Thread.sleep(20)
        assertEquals(ListenableWorker.Result.success(), sync())

        assertEquals(listOf("Final"), serverTree().directories.orEmpty().map { it.label })
        assertEquals(null, library.getBookById(deleted, true))
    }

    @Test
    fun aRefusedTokenIsRefreshedAndTheCallRetried() {
        var refreshed = 0
        val stale = object : AccessTokenProvider {
            override fun getToken() = if (refreshed == 0) "refused" else user.accessTokenProvider.getToken()
            override fun refreshToken(): String? = user.accessTokenProvider.getToken().also { refreshed++ }
        }

        val result = runBlocking { RetrofitNimbusCloudStorage(stale).getDirectory(null, true) }

        assertTrue(result is Result.Success)
        assertEquals(1, refreshed)
    }

    /** A synced one-page book whose page changed both here and on the server; returns its id. */
    private fun bookInConflict(): Long {
        manager = UserStorageProvider.getInstance(context).getSyncManager(user)!!
        val bookId = newBook("Shared", 1)
        sync()
        val page = library.getBookById(bookId, false).pages.single()
        val content = runBlocking {
            val link = serverTree().documents.orEmpty().single { it.documentId == page.nimbusId }.temporaryWill2Link!!
            (server.getDocumentStream(android.net.Uri.parse(link)) as Result.Success).value.readBytes()
        }
        val file = java.io.File(context.cacheDir, "server-edit.will").apply { writeBytes(content) }
        runBlocking { server.updateWill2Document(page.nimbusId, page.nimbusVersion, android.net.Uri.fromFile(file), false) }
        library.updatePageSync(app.ink.NimbusPage(page.id, page.nimbusId, page.nimbusVersion, 1))
        library.updateBookSync(app.ink.NimbusBook(bookId, 0L, 1, null), true)
        sync()
        assertNotNull(manager.conflictsByBookId[bookId])
        return bookId
    }

    private fun resolve(bookId: Long, strategy: ConflictStrategy): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<NimbusConflictResolutionWorker>(context)
            .setInputData(workDataOf("request.param.bookId" to bookId, "request.param.resolutionStrategy" to strategy.name))
            .build()
        return runBlocking { worker.doWork() }
    }

    private fun serverVersion(bookId: Long) = library.getBookById(bookId, false).pages.single().nimbusId.let { id ->
        serverTree().documents.orEmpty().single { it.documentId == id }.versionNumber
    }

    @Test
    fun keepLocalUploadsTheLocalPageOverTheServerOne() {
        val bookId = bookInConflict()
        val before = serverVersion(bookId)

        assertEquals(ListenableWorker.Result.success(workDataOf("response.param.bookId" to bookId)), resolve(bookId, ConflictStrategy.USE_LOCAL))

        assertEquals(before + 1, serverVersion(bookId))
    }

    @Test
    fun keepServerTakesTheServerPageHere() {
        val bookId = bookInConflict()

        resolve(bookId, ConflictStrategy.USE_SERVER)

        val page = library.getBookById(bookId, false).pages.single()
        assertEquals(serverVersion(bookId), page.nimbusVersion)
        assertEquals(3, page.syncFlags)
    }

    @Test
    fun keepBothKeepsTheServerBookAndUploadsACopy() {
        val bookId = bookInConflict()

        resolve(bookId, ConflictStrategy.USE_BOTH)

        assertEquals(2, serverTree().directories.orEmpty().count { it.label?.startsWith("Shared") == true })
        assertEquals(serverVersion(bookId), library.getBookById(bookId, false).pages.single().nimbusVersion)
    }
}
