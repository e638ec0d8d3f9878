package migration

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.auth.NimbusCloudUser
import app.auth.nimbus.AccessToken
import app.auth.nimbus.NimbusAuthenticator
import app.cloud.nimbus.NimbusCloudAuthentication
import app.cloud.nimbus.UserStorageProvider
import com.renreria.bamboopapertab.LauncherActivity
import com.renreria.bamboopapertab.LibraryActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.migration.MigrationActivity
import com.renreria.bamboopapertab.cloud.migration.NimbusMigrationService
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.zushi.CloudInkSpace
import com.renreria.zushi.api.API
import com.renreria.zushi.dao.UserDao
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.CloudStorageServer
import server.LocalServers
import settings.SyncSettings
import java.util.UUID

/** The move of the legacy cloud's notebooks to the new cloud, from the library's offer on. */
@RunWith(RobolectricTestRunner::class)
class MigrationJobTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var accessToken: String
    /** The legacy cloud keeps each user's notebooks: a user of this test alone. */
    private val legacyToken = "legacy-${UUID.randomUUID()}"

    @Before
    fun signIn() {
        // the process-wide instances of an earlier test hold that test's application and files
        NimbusCloudAuthentication.instance = null
        app.prefs2.TokenStore.instance = null
        app.prefs2.SyncPreferences.instance = null
        for (owner in listOf(UserStorageProvider::class.java, com.renreria.bamboopapertab.cloud.AppNetworkMonitor::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        forgetLegacyDevice()
        LocalServers.start()
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20) // a device with room to store
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val authentication = NimbusCloudAuthentication.getInstance(context)
        val tokens = NimbusAuthenticator.tokenRepository.service
            .register(SignUpRequest("move-${UUID.randomUUID()}@mail.example", "US", "en", "Ada", "Lovelace", "Secret#2024x"))
            .blockingGet().body()!!
        NimbusAuthenticator.profilePreferences.saveTokens(tokens.accessToken, tokens.refreshToken)
        NimbusAuthenticator.accessToken = AccessToken(tokens.accessToken)
        authentication.refreshAuthState()
        accessToken = tokens.accessToken
        // online over Wi-Fi, as the monitor sees it when the process comes to the foreground
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        })
        com.renreria.bamboopapertab.cloud.AppNetworkMonitor.getInstance(context).onAppStart()
        assertTrue(authentication.user is NimbusCloudUser)
    }

    private val services = ArrayList<org.robolectric.android.controller.ServiceController<NimbusMigrationService>>()

    /** Ends the moves that a test left running in this JVM. */
    @After
    fun stopTheMove() = services.forEach { it.destroy() }

    /** The legacy SDK's process-wide instances and databases, as on a device that never ran it. */
    private fun forgetLegacyDevice() {
        context.deleteDatabase("inkspace.db")
        context.deleteDatabase("inkspace_sync.db")
        for ((owner, field) in listOf(
            "com.renreria.zushi.dao.UserDao" to "userDao", "com.renreria.zushi.dao.DocumentDao" to "documentDao",
            "com.renreria.zushi.dao.PageDao" to "pageDao", "com.renreria.zushi.dao.ElementDao" to "elementDao",
            "com.renreria.zushi.dao.MiscDao" to "miscDao", "com.renreria.zushi.dao.NotificationDao" to "notificationDao",
            "com.renreria.zushi.helpers.InkSpaceDBHelper" to "dbHelper", "com.renreria.zushi.helpers.InkSpaceSyncDBHelper" to "dbHelper",
            "com.renreria.zushi.CloudInkSpace" to "instance", "com.renreria.zushi.InkSpaceFileManager" to "fileManager",
            "com.renreria.zushi.ContainerManager" to "manager", "com.renreria.zushi.UploadSyncManager" to "mSyncManager",
            "com.renreria.zushi.DownloadSyncManager" to "mSyncManager")) {
            Class.forName(owner).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        (UserDao::class.java.getDeclaredField("userDetailsMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // a worker of an earlier test's legacy SDK may still ask for the helpers: they open this test's files
        com.renreria.zushi.helpers.InkSpaceDBHelper.getInstance(context)
        com.renreria.zushi.helpers.InkSpaceSyncDBHelper.getInstance(context)
    }

    /** Signs the legacy user of an earlier run in and makes the notebooks through the legacy SDK's own calls. */
    private fun legacyNotebooks(vararg names: String, pages: Int = 1) {
        context.getSharedPreferences(context.packageName + ".pref", Context.MODE_PRIVATE).edit()
            .putBoolean("firstRun", false).putInt("lastRunAppVersion", 1)
            .putInt("canvasWidth", 800).putInt("canvasHeight", 1280).commit()
        (context.getSystemService("dataPersistenceManager") as app.storage.DataPersistence).storeLibrarySync(app.ink.NotebookList())
        UserDao.getInstance(context).addUserDetails("legacy-user", 1, 1, legacyToken, true)
        val fileManager = CloudInkSpace.initCloudService("YOUR_ZUSHI_APP_KEY", context, API.Configuration.PRODUCTION).fileManagerInstance
        for (name in names) {
            fileManager.createPageDocument().apply { this.name = name; repeat(pages) { createPage() } }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the program, accepts the library's offer and returns the migration screen with its bound service. */
    private fun acceptOfferInLibrary(): Pair<MigrationActivity, NimbusMigrationService> {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        val libraryIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, libraryIntent.component?.className)
        val library = Robolectric.buildActivity(LibraryActivity::class.java, libraryIntent).setup().get()
        idle()
        val offer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(offer.isShowing)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val screenIntent = shadowOf(library).nextStartedActivity
        assertEquals(MigrationActivity::class.java.name, screenIntent.component?.className)
        val service = Robolectric.buildService(NimbusMigrationService::class.java, NimbusMigrationService.createStartIntent(context)).create().also { services += it }.get()
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            NimbusMigrationService.createStartIntent(context), ComponentName(context, NimbusMigrationService::class.java), service.onBind(null))
        val screen = Robolectric.buildActivity(MigrationActivity::class.java, screenIntent).setup().get()
        return screen to service
    }

    private var watched: NimbusMigrationService? = null

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${watched?.migrationState?.value?.content}", System.currentTimeMillis() < end)
            Thread.sleep(50)
            // the legacy SDK hands its upload batches on, and reschedules a download that another
            // one's start dropped (30 s on), through delayed messages
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        }
    }

    @Test
    fun manyLegacyNotebooksAreHandedToTheServersMove() {
        legacyNotebooksUploaded("Travel", "Recipes", "Work")

        val (screen, service) = acceptOfferInLibrary()
        watched = service
        waitFor("the server's move") { CloudStorageServer.migrationRequested(accessToken) }
        waitFor("the library") { shadowOf(screen).nextStartedActivity?.component?.className == LibraryActivity::class.java.name }

        val settings = context.getSystemService("IPrefsManager") as SyncSettings
        assertEquals(SyncSettings.MigrationState.INITIATED, settings.getMigrationState("legacy-user"))
        assertTrue(screen.isFinishing)
        // the screen showed the bound service's progress
        assertEquals(context.getString(R.string.nimbus_migration_screen_progress_template,
            context.getString(R.string.nimbus_migration_screen_progress_text), service.migration.progress.value), screen.progressTextView.text.toString())
    }

    /**
     * Notebooks that the legacy SDK made and has uploaded to the legacy cloud, as on a device where the legacy app
     * ran earlier (an upload under way moves each row between the SDK's two tables, and a count then misses it).
     */
    private fun legacyNotebooksUploaded(vararg names: String, pages: Int = 1) {
        legacyNotebooks(*names, pages = pages)
        CloudInkSpace.initCloudService("YOUR_ZUSHI_APP_KEY", context, API.Configuration.PRODUCTION).fileManagerInstance.sync()
        waitFor("the legacy upload") { com.renreria.zushi.dao.DocumentDao.getInstance(context).getOverallSyncStatus("legacy-user") == 0 }
    }

    /** Notebooks that the legacy SDK has uploaded to the legacy cloud, on a device that then starts afresh, signed in. */
    private fun legacyCloudNotebooks(vararg names: String, pages: Int = 1) {
        legacyNotebooksUploaded(*names, pages = pages)
        forgetLegacyDevice()
        UserDao.getInstance(context).addUserDetails("legacy-user", 1, 1, legacyToken, true)
        // with the legacy app's download sync off, as the move keeps it until it downloads: no download of the SDK's
        // own start runs beside the move's
        UserDao.getInstance(context).updateDownloadSyncStatus(0)
    }

    @Test
    fun twoLegacyNotebooksMoveOnTheDevice() {
        legacyCloudNotebooks("Travel", "Recipes", pages = 2)

        val (screen, service) = acceptOfferInLibrary()
        watched = service
        val settings = context.getSystemService("IPrefsManager") as SyncSettings
        waitFor("the move") { settings.getMigrationState("legacy-user") == SyncSettings.MigrationState.COMPLETED }

        val persistence = context.getSystemService("dataPersistenceManager") as app.storage.DataPersistence
        val books = persistence.loadSortedBooks(false).notebooks
        assertEquals(setOf("Travel", "Recipes"), books.map { it.title }.toSet())
        val api = UserStorageProvider.getInstance(context).getApiClient(NimbusCloudAuthentication.getInstance(context).user!!)!!
        for (book in books) {
            val directory = (kotlinx.coroutines.runBlocking { api.getDirectory(persistence.getNimbusBook(book.id).nimbusId, false) } as app.result.Result.Success).value
            assertEquals(book.title, directory.label)
            // each legacy page went up as a document of the new cloud, which the notebook's directory lists in order
            val pages = persistence.getBookWithPages(book.id)!!.pages.sortedBy { it.number }
            assertEquals(2, pages.size)
            assertEquals(pages.map { it.nimbusId }, directory.documents.orEmpty().map { it.documentId })
        }
        // the screen closed when the move started on the device; the service went on alone
        assertTrue(screen.isFinishing)

        // the process was lost before the move stored its end: the move is resumed, and no page goes up again
        val documents = (kotlinx.coroutines.runBlocking { api.getDirectory(null, true) } as app.result.Result.Success).value.documents.orEmpty()
        assertEquals(4, documents.size)
        waitFor("the end of the move") { shadowOf(service).isStoppedBySelf }
        settings.setMigrationState("legacy-user", SyncSettings.MigrationState.INITIATED)
        service.resumeMigration()
        waitFor("the resumed move") { settings.getMigrationState("legacy-user") == SyncSettings.MigrationState.COMPLETED }
        assertEquals(documents.map { it.documentId }, (kotlinx.coroutines.runBlocking { api.getDirectory(null, true) } as app.result.Result.Success).value.documents.orEmpty().map { it.documentId })
    }

    @Test
    fun aLegacyNotebookMovedOnTheDeviceReachesTheNewCloudWithItsStrokes() {
        legacyNotebooks("Sketches")
        // the legacy app kept a page's strokes as its ink element, in the page's stroke file format
        val fileManager = CloudInkSpace.initCloudService("YOUR_ZUSHI_APP_KEY", context, API.Configuration.PRODUCTION).fileManagerInstance
        val page = (fileManager.getDocuments(com.renreria.zushi.InkSpaceFileManager.SortOrder.ASCENDING).single() as com.renreria.zushi.classes.PageDocument).pageList.single()
        val stroke = app.ink.StrokeInfo(8).apply {
            stride = 4
        }
        val strokes = androidx.navigation.fragment.AppHelpers.writeVectorGraphics(listOf(stroke), android.graphics.RectF(0f, 0f, 100f, 100f), 1f)
        val written = app.state.CloudResponseFuture<Int>()
        page.createInkElement().setData(ByteArray(strokes.remaining()).also { strokes.get(it) }, written)
        waitFor("the ink element") { written.latch.count == 0L }
        legacyCloudNotebooks()
        // the device's own first notebook, which the introduction made, keeps the library's folder
        val persistence = context.getSystemService("dataPersistenceManager") as app.storage.DataPersistence
        persistence.storeLibrarySync(app.ink.NotebookList().apply {
            notebooks.add(app.ink.NotebookFactory.createNotebook(app.torvelia.StyleManager.getInstance(context).defaultStyle, 1, 1f))
        })

        val (_, service) = acceptOfferInLibrary()
        watched = service
        val settings = context.getSystemService("IPrefsManager") as SyncSettings
        waitFor("the move") { settings.getMigrationState("legacy-user") == SyncSettings.MigrationState.COMPLETED }

        val moved = persistence.getBookWithPages(persistence.loadSortedBooks(false).notebooks.single { it.title == "Sketches" }.id).pages.single()
        val api = UserStorageProvider.getInstance(context).getApiClient(NimbusCloudAuthentication.getInstance(context).user!!)!!
        val will = kotlinx.coroutines.runBlocking {
            val document = (api.getDirectory(null, true) as app.result.Result.Success).value.documents!!.single { it.documentId == moved.nimbusId }
            (api.getDocumentStream(android.net.Uri.parse(document.temporaryWill2Link)) as app.result.Result.Success).value
        }
        val read = com.renreria.ink.willformat.WILLReader2(com.renreria.ink.willformat.WillDocumentFactory(1f, context.cacheDir), will).read()
        assertEquals(1, read.sections[0].findChildrenRecursivly(6).size)
    }

    @Test
    fun theNotificationsCancelActionStopsTheMove() {
        legacyCloudNotebooks("Travel")
        // the page export waits on this lock: the move stays at its page stage while the test holds it
        val exporter = UserStorageProvider.getInstance(context).getMigration().localStorage.pageUriProvider.documentBuilder
        val reports = CloudStorageServer.errorReports().size
        val notifications = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        val service = synchronized(exporter) {
            val (_, service) = acceptOfferInLibrary()
            watched = service
            // the move runs (held at the first page written) and shows its progress notification;
            // the service's progress watch has passed on the progress reached before the hold
            waitFor("the progress notification") { notifications.getNotification(101)?.actions?.isNotEmpty() == true && service.migrationState.value?.content == MigrationEvent.ProgressUpdate(service.migration.progress.value) }

            val cancel = shadowOf(notifications.getNotification(101).actions[0].actionIntent).savedIntent
            service.onStartCommand(cancel, 0, 2)
            idle()

            assertTrue(shadowOf(service).isStoppedBySelf)
            assertEquals(null, notifications.getNotification(101))
            assertEquals(MigrationEvent.Cancelled, service.publicMigrationState.value?.content)
            service
        }
        // the move's coroutine ends once the page export goes on: only the service's progress watch is left
        val coroutines = NimbusMigrationService::class.java.getDeclaredField("supervisorJob").apply { isAccessible = true }.get(service) as kotlinx.coroutines.Job
        waitFor("the end of the cancelled move") { coroutines.children.count() == 1 }
        // a cancel, not a failure: no failure notice, no error report
        assertEquals(MigrationEvent.Cancelled, service.publicMigrationState.value?.content)
        assertEquals(null, notifications.getNotification(102))
        assertEquals(reports, CloudStorageServer.errorReports().size)
        val settings = context.getSystemService("IPrefsManager") as SyncSettings
        assertNotEquals(SyncSettings.MigrationState.COMPLETED, settings.getMigrationState("legacy-user"))
    }

    @Test
    fun legacyDocumentsComeNewestFirstWhenAskedDescending() {
        legacyNotebooksUploaded("Travel", "Recipes", "Work")
        val fileManager = CloudInkSpace.initCloudService("YOUR_ZUSHI_APP_KEY", context, API.Configuration.PRODUCTION).fileManagerInstance

        val ascending = fileManager.getDocuments(com.renreria.zushi.InkSpaceFileManager.SortOrder.ASCENDING).map { it.createdDate }
        val descending = fileManager.getDocuments(com.renreria.zushi.InkSpaceFileManager.SortOrder.DESCENDING).map { it.createdDate }
        assertEquals(3, ascending.toSet().size)
        assertEquals(ascending.sortedDescending(), descending)
    }

    @Test
    fun aLegacyUploadSendsTheFileAsItIs() {
        legacyNotebooks()
        val file = java.io.File(context.cacheDir, "upload.zip").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        var body = ByteArray(0)
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> body = exchange.requestBody.readBytes(); exchange.sendResponseHeaders(200, -1); exchange.close() }
        server.start()
        try {
            com.renreria.zushi.api.HttpRequest.sendMultipartRequest(API("http://127.0.0.1:${server.address.port}/document", "POST", true), "{}", file, 0L, null, null)
        } finally {
            server.stop(0)
        }
        // the file part holds the file's bytes alone: its blank line, the bytes, then the closing delimiter's CRLF
        val text = String(body, Charsets.ISO_8859_1)
        assertTrue(text.substring(0, text.lastIndexOf("\r\n--")).endsWith("\r\n\r\n\u0001\u0002\u0003"))
    }

    @Test
    fun aFailedMoveIsReportedWithItsCodeAndTrace() {
        val service = Robolectric.buildService(NimbusMigrationService::class.java).create().also { services += it }.get()
        val error = com.renreria.zushi.api.CloudError.INTERNAL_ERROR

        kotlinx.coroutines.runBlocking { com.renreria.bamboopapertab.cloud.migration.MigrationErrorReporter(service, error).report() }

        val report = com.google.gson.JsonParser.parseString(CloudStorageServer.errorReports().last()).asJsonObject
        assertEquals(error.errorCode, report.get("errorCode").asInt)
        assertEquals("Zushi error: " + error.message, report.get("description").asString)
        val trace = String(android.util.Base64.decode(report.get("stackTrace").asString, android.util.Base64.NO_WRAP))
        assertTrue(trace.contains(com.renreria.zushi.api.CloudError::class.java.name))
    }

    @Test
    fun theStatusFollowsTheStoredStepOfTheMove() {
        val migration = UserStorageProvider.getInstance(context).getMigration()
        assertEquals(MigrationStatus.MIGRATION_NOT_NEEDED, migration.getMigrationState())

        UserDao.getInstance(context).addUserDetails("legacy-user", 1, 1, legacyToken, true)
        val settings = context.getSystemService("IPrefsManager") as SyncSettings
        for ((step, status) in listOf(
            SyncSettings.MigrationState.PENDING to MigrationStatus.PENDING_USER_LOGIN,
            SyncSettings.MigrationState.INITIATED to MigrationStatus.MIGRATION_INITIATED,
            SyncSettings.MigrationState.ZUSHI_SYNC_COMPLETED to MigrationStatus.MIGRATION_INITIATED,
            SyncSettings.MigrationState.COMPLETED to MigrationStatus.MIGRATION_COMPLETED)) {
            settings.setMigrationState("legacy-user", step)
            assertEquals(status, migration.getMigrationState())
        }
    }
}
