package migration

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.cloud.nimbus.DefaultNimbusLocalStorage
import app.cloud.nimbus.NimbusCloudAuthentication
import app.cloud.nimbus.NimbusUserServiceProvider
import app.ink.Page
import app.ink.Resource
import app.network.ApiService
import app.result.Result
import com.renreria.zushi.InkSpaceFileManager
import com.renreria.zushi.dao.DocumentDao
import com.renreria.zushi.dao.UserDao
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import settings.SyncSettings

/**
 * Moves the notebooks of the legacy cloud to the new cloud. A few records are moved on the
 * device: the legacy sync brings them into the library, then each book becomes a directory and
 * each page a document of the new cloud. More records are handed to the server's migration.
 * The state per legacy user is kept in the settings.
 */
class NimbusMigration(
    context: Context,
    val authenticationSession: NimbusCloudAuthentication,
    val migrationStatusStore: SyncSettings,
    val zushiSync: ZushiMigrationSync,
    val nimbusUserServiceProvider: NimbusUserServiceProvider,
    val localStorage: DefaultNimbusLocalStorage
) {
    val appContext: Context = context.applicationContext

    /** The legacy user id whose migration the user accepted in the library. */
    @Volatile
    var migrationAction: String? = null

    @Volatile
    var awaitingUserLogin = false

    val migrationStatus = MutableLiveData<Resource<MigrationStatus>>()
    val migrationStatusView: LiveData<MigrationStatus> = migrationStatus.map { it.content }

    /** Posted when the server-side migration has been registered. */
    private val serverSideStartEvent = MutableLiveData<Resource<Boolean>>()
    val serverSideStartEventView: LiveData<Resource<Boolean>> = serverSideStartEvent

    val progressState = MutableLiveData<Int>()

    private val progressTracker = MigrationProgress(
        migrationStatusStore,
        listOf(
            MigrationProgress.Stage(STAGE_LEGACY_SYNC, 50),
            MigrationProgress.Stage(STAGE_DIRECTORIES, 20),
            MigrationProgress.Stage(STAGE_PAGES, 30)
        )
    )
    val progress: StateFlow<Int> = progressTracker.progressFlow

    /** Legacy documents kept on this device, or -1 when they can't be read. */
    val localRecordCount: Int
        get() = try {
            val userId = UserDao.getInstance(appContext).userId
            if (userId == null) 0
            else DocumentDao.getInstance(appContext)
                .getDocumentList(userId, InkSpaceFileManager.SortOrder.ASCENDING).size
        } catch (e: Exception) {
            -1
        }

    fun getMigrationState(): MigrationStatus {
        val legacyUser = try {
            UserDao.getInstance(appContext).userId
        } catch (e: Exception) {
            null
        } ?: return MigrationStatus.MIGRATION_NOT_NEEDED
        return when (migrationStatusStore.getMigrationState(legacyUser)) {
            SyncSettings.MigrationState.COMPLETED -> MigrationStatus.MIGRATION_COMPLETED
            SyncSettings.MigrationState.INITIATED, SyncSettings.MigrationState.ZUSHI_SYNC_COMPLETED ->
                MigrationStatus.MIGRATION_INITIATED
            // The accepted move waits for a login to the new cloud; a signed-in user is offered it
            // until the move starts.
            else -> if ((awaitingUserLogin || migrationAction != null) && !authenticationSession.isLoggedIn())
                MigrationStatus.WAITING_FOR_USER_LOGIN
            else MigrationStatus.PENDING_USER_LOGIN
        }
    }

    fun getStatus(): MigrationStatus = getMigrationState()

    private fun apiService(): ApiService =
        nimbusUserServiceProvider.getApiClient(authenticationSession.user)
            ?: throw MigrationException("No signed-in user of the new cloud!")

    private fun setState(legacyUser: String?, state: SyncSettings.MigrationState, status: MigrationStatus) {
        legacyUser?.let { migrationStatusStore.setMigrationState(it, state) }
        migrationStatus.postValue(Resource(status))
    }

    /**
     * Moves the legacy notebooks on the device: legacy sync into the library, then a directory per
     * book and a document per page in the new cloud.
     */
    suspend fun migrateContent(): Boolean = coroutineScope {
        val api = apiService()
        val legacyUser = UserDao.getInstance(appContext).userId
        setState(legacyUser, SyncSettings.MigrationState.INITIATED, MigrationStatus.MIGRATION_INITIATED)

        zushiSync.configureSync()
        zushiSync.sync()
        UploadLocalChangesCoroutine(zushiSync).run()
        progressTracker.startStage(STAGE_LEGACY_SYNC)
        legacyUser?.let { migrationStatusStore.setMigrationState(it, SyncSettings.MigrationState.ZUSHI_SYNC_COMPLETED) }

        val records = when (val result = api.getMigrationRecords()) {
            is Result.Success -> result.value
            else -> throw MigrationException("The migration records could not be loaded!")
        }
        val coverLoader = CoverLoader(appContext, localStorage)
        coroutineScope {
            MigrateSyncedBooksCoroutine(this, this@NimbusMigration, progressTracker, coverLoader, records, api)
                .migrateSyncedBooksToNimbusDirectories()
        }

        val movedPages = ArrayList<Page>()
        for (book in localStorage.persistenceManager.loadSortedBooks(false).notebooks) {
            if (book.deleted) continue
            localStorage.persistenceManager.getBookWithPages(book.id)?.pages?.filterTo(movedPages) { it.syncIdLegacy != -1L }
        }
        // a resumed move uploads only the pages that have no document of the new cloud yet
        val pages = movedPages.filter { it.nimbusId == null }
        var uploaded = 0
        UploadPagesCoroutine(pages, coverLoader, this@NimbusMigration, api) {
            synchronized(progressTracker) {
                progressTracker.reportStageProgress(STAGE_PAGES, (++uploaded * 100) / pages.size)
            }
        }.uploadAll(this)
        // each notebook's directory lists its pages' documents, in the notebook's order
        val syncManager = nimbusUserServiceProvider.getSyncManager(authenticationSession.user)
            ?: throw MigrationException("No signed-in user of the new cloud!")
        for (bookId in movedPages.map { it.notebook.id }.distinct()) {
            localStorage.markRead(bookId)?.let { syncManager.uploadBookProperties(it, emptyList()) }
        }
        progressTracker.startStage(STAGE_PAGES)

        setState(legacyUser, SyncSettings.MigrationState.COMPLETED, MigrationStatus.MIGRATION_COMPLETED)
        true
    }

    /** Hands the move of the legacy notebooks to the new cloud's server-side migration. */
    suspend fun migrateContentServerSide(): Boolean {
        val legacyUser = UserDao.getInstance(appContext).userId
        val result = apiService().requestServerMigration()
        if (result !is Result.Success) {
            return false
        }
        setState(legacyUser, SyncSettings.MigrationState.INITIATED, MigrationStatus.MIGRATION_INITIATED)
        serverSideStartEvent.postValue(Resource(true))
        return true
    }

    companion object {
        const val STAGE_LEGACY_SYNC = 1
        const val STAGE_DIRECTORIES = 5
        const val STAGE_PAGES = 6
    }
}
