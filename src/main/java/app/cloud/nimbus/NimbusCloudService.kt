/*
 * Decides whether automatic cloud sync may run and queues WorkManager jobs for it. The decision
 * uses the signed-in account, the migration status, the saved sync settings and the network type.
 * Jobs are queued at once, on a 15-minute timer while the process is in the foreground, or as a
 * single follow-up when a request arrives during a running sync. After a successful sync, its
 * conflicts become per-book entries, and the strategy the user picks for each entry queues
 * resolution work whose results update those entries. State reaches the UI through LiveData of
 * sync events, account events and the conflict list. The instance lock guards the sync flags, and
 * stateLock guards most changes to the conflict list.
 */
package app.cloud.nimbus

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.auth.GuestUser
import app.auth.LoginEvent
import app.auth.LoginFlow
import app.auth.NimbusCloudUser
import app.auth.UserInfo
import app.ink.Resource
import app.state.BookConflictInfo
import app.state.ConnectionType
import app.state.NetworkStateListener
import app.state.ResolutionState
import app.state.SyncEvent
import app.state.SyncPreferences
import app.storage.DataPersistence
import app.sync.changes.BookConflict
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import com.renreria.bamboopapertab.cloud.nimbus.NimbusConflictResolutionWorker
import com.renreria.bamboopapertab.cloud.nimbus.NimbusSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import migration.MigrationStatus
import migration.NimbusMigration
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * LoginFlow members that are not overridden here are forwarded to authService, and the overridden
 * user reads from the same object.
 */
@Suppress("DEPRECATION")
@SuppressLint("WrongConstant")
class NimbusCloudService(context: Context,
                         private val authService: NimbusCloudAuthentication,
                         private val localStorage: SyncApi,
                         private val userServiceProvider: NimbusUserServiceProvider,
                         private val localChangeTracker: DataPersistence,
                         @JvmField val preferences: SyncStore,
                         private val networkMonitor: AppNetworkMonitor,
                         private val nimbusMigration: NimbusMigration
): LoginFlow by authService, NetworkStateListener, SyncEvent {
    private val appContext = context.applicationContext

    /**
     * The 15-minute timer exists only between startPeriodicSync and the next cancel, which comes
     * from process stop, logout or a schedule that no longer allows sync.
     */
    private var refreshTimer: Timer? = null

    /**
     * Set from the provider for a cloud user and cleared for a guest; onSyncCompleted reads its
     * conflicts after a successful run.
     */
    var userSession: NimbusSyncManager? = null
        private set

    /**
     * Written only by updateNetworkState, and starts false until the first network check.
     */
    private var syncAllowed = false
    @JvmField var autoSyncEnabled = false
    /**
     * Mirrors the saved syncEnabled setting so updateSyncPreferences can tell whether it toggled.
     */
    private var cloudEnabled = false

    @JvmField var markedDeleted = false

    /**
     * Guarded by this instance's lock: syncInProgress is set when sync work is queued, syncPending
     * when a request comes while a sync runs or conflicts are open, and onSyncCompleted consumes
     * both.
     */
    @JvmField var syncInProgress = false
    @JvmField var syncPending = false

    fun getSyncSettings() = preferences.getSyncSettings()

    /**
     * Kept so the matching observer can be removed before a new LiveData is watched.
     */
    private var syncWorkLiveData: LiveData<List<WorkInfo>>? = null
    private var conflictWorkLiveData: LiveData<List<WorkInfo>>? = null

    override fun onNetworkChanged(connected: Boolean, networkType: ConnectionType) {
        updateNetworkState(connected, networkType, getSyncSettings())
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones, and Unconfined runs a
     * launch without its own dispatcher in the caller's thread until it first suspends.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob())
    val logoutEvents = MutableLiveData<Resource<LoginEvent>>()

    /**
     * A unique work name, so at most one sync chain exists under it at a time.
     */
    private val syncWorkerName = ".worker.sync${context.packageName}"
    private val workInfoObserver = app.ui2.ResultObserver(this, 4)

    private val conflictWorkerName = ".worker.conflictResolution${context.packageName}"
    /**
     * Added to every conflict resolution request; replaceOperations swaps it each round so the
     * observer sees only that round's work.
     */
    private var conflictResolutionTag = generateConflictWorkName()
    private val conflictObserver = Observer<List<WorkInfo>> { onConflictsResolved(it) }

    /**
     * The millisecond timestamp keeps each round's tag distinct from the ones before it.
     */
    private fun generateConflictWorkName(): String {
        return appContext.packageName + ".worker.conflictResolution${System.currentTimeMillis()}"
    }

    /**
     * onSyncCompleted updates cloudOperations under this instance's lock instead of this one.
     */
    @JvmField val stateLock = Any()
    /**
     * Strategies are stored as ordinal + 1, so 0 means none chosen yet; for example, a strategy at
     * ordinal 0 is stored as 1.
     */
    @JvmField var cloudOperations = emptyList<BookConflictInfo>()
    @JvmField var operationsLiveData = MutableLiveData<List<BookConflictInfo>>(cloudOperations)
    /**
     * Reset to the USE_NEWEST code each time the guest state is applied.
     */
    @JvmField var lastStrategy = ConflictStrategy.USE_NEWEST.ordinal + 1

    private val cloudEvents = MutableLiveData<Resource<SyncEvent.SyncEventType>>()

    /** The account events relayed to the library: logout, or logout with the content reset. */
    val connectionState: LiveData<Resource<LoginEvent>> get() = logoutEvents
    /** Sync status changes, one event each. */
    val syncProgress: LiveData<Resource<SyncEvent.SyncEventType>> get() = cloudEvents
    /** The conflicts of the last sync with their resolution state. */
    val bookUpdates: LiveData<List<BookConflictInfo>> get() = operationsLiveData
    /** Read under transfersLock. */
    val transfers: List<BookConflictInfo> get() = cloudOperations
    val transfersLock: Any get() = stateLock
    /** Whether the network allows sync now. */
    val isConnected: Boolean get() = syncAllowed
    /** The queued sync work, while a user is signed in. */
    val syncWork: LiveData<List<WorkInfo>>? get() = syncWorkLiveData
    /** The book open in the editor, or -1 while the library shows. */
    val selectedBookId = MutableLiveData<Long>(-1L)

    /**
     * A sync now, after an edit or when a book is left: queued only while every gate holds, and
     * deferred like a periodic tick while another sync or a conflict resolution runs.
     */
    fun requestSync() {
        runPeriodicSync()
    }

    /**
     * Order matters: cloudEnabled is read before updateStateForUser can call refreshSchedule,
     * which checks it.
     */
    init {
        cloudEnabled = getSyncSettings().syncEnabled

        // Limits the timer to foreground time. If the process is already started when this
        // observer is added, onStart is delivered at once, so the timer can start from the
        // constructor.
        val foreground = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                startPeriodicSync()
            }

            override fun onStop(owner: LifecycleOwner) {
                refreshTimer?.cancel()
                refreshTimer = null
            }
        }
        // observeForever has no owner, so both observers stay attached for the service's lifetime.
        authService.loginEvents.observeForever(app.ui2.MultiScreenObserver(this, 5))
        nimbusMigration.migrationStatusView.observeForever(this::onMigrationStatusChanged)
        // For a cloud user this already runs updateNetworkState; the call below also covers the
        // guest case.
        updateStateForUser(authService.user)
        updateNetworkState(networkMonitor.isConnected(), networkMonitor.getConnectionType(),
                getSyncSettings())
        // Lifecycle and LiveData observe calls require the main thread, so the service must be
        // constructed there.
        ProcessLifecycleOwner.get().lifecycle.addObserver(foreground)
    }

    /**
     * The worker reads these two input keys. The tag ties the result to the current round's
     * LiveData, and without cellular permission the job waits for an unmetered network.
     */
    private fun createConflictResolutionWork(bookId: Long, strategy: ConflictStrategy, tag: String): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(NimbusConflictResolutionWorker::class.java)
                .setInputData(workDataOf("request.param.bookId" to bookId,
                        "request.param.resolutionStrategy" to strategy.name))
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(if (!getSyncSettings().syncOverCellularEnabled) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .build())
                .addTag(tag)
                .build()
    }

    /**
     * With linear backoff, a retried sync waits 10 s, then 20 s, then 30 s after successive failed
     * attempts.
     */
    private fun createSyncWork(): OneTimeWorkRequest {
        return OneTimeWorkRequest.Builder(NimbusSyncWorker::class.java)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(if (!getSyncSettings().syncOverCellularEnabled) NetworkType.UNMETERED else NetworkType.CONNECTED)
                .build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Only the first WorkInfo of the unique sync work counts; enqueued or running updates return
     * without any change.
     */
    private fun onSyncCompleted(info: List<WorkInfo>) {
        if (info.isEmpty() || !info[0].state.isFinished) {
            return
        }

        synchronized(this) {
            // However many requests came during the run, at most one follow-up is queued, and only
            // if the login, network and auto sync gates still hold.
            syncInProgress = syncPending && authService.isLoggedIn() && syncAllowed && autoSyncEnabled
            syncPending = false

            if (syncInProgress) {
                val request = createSyncWork()
                // KEEP drops a request only while unfinished work holds the name, so the run that
                // just finished does not block this follow-up.
                WorkManager.getInstance(appContext).enqueueUniqueWork(syncWorkerName, ExistingWorkPolicy.KEEP, request)
            }

            // Only entries still pending or started take the run's outcome; resolved or ignored
            // ones keep their state.
            if (info[0].state == WorkInfo.State.SUCCEEDED) {
                cloudOperations = replaceStatus(cloudOperations, ResolutionState.COMPLETE)
            } else {
                cloudOperations = replaceStatus(cloudOperations, ResolutionState.FAILED)
            }
            // This is setValue, so this path must run on the main thread.
            operationsLiveData.value = cloudOperations

            // While a follow-up is queued, the finish and status events wait for the last run.
            if (!syncInProgress) {
                broadcastCloudServiceEvent(if (info[0].state == WorkInfo.State.SUCCEEDED) SyncEvent.SyncEventType.SYNC_FINISHED_OK else SyncEvent.SyncEventType.SYNC_ABORTED)
                broadcastCloudServiceEvent(SyncEvent.SyncEventType.SYNC_STATUS_CHANGED)
            }
        }

        // The conflicts the sync found become the operations the conflict dialog offers.
        if (info[0].state == WorkInfo.State.SUCCEEDED) {
            // The time is recorded only on success; replacing the operations also resets the
            // conflict tag and its observer.
            preferences.setLastSyncTime(System.currentTimeMillis())
            replaceOperations(userSession?.conflictsByBookId.orEmpty())
        }
    }

    /**
     * Main.immediate sets the value in place when already on the main thread and otherwise
     * dispatches it there.
     */
    fun broadcastCloudServiceEvent(event: SyncEvent.SyncEventType) {
        scope.launch(Dispatchers.Main.immediate) {
            cloudEvents.value = Resource(event)
        }
    }

    fun relayUserAccountActionEvent(action: LoginEvent) {
        scope.launch(Dispatchers.Main.immediate) {
            logoutEvents.value = Resource(action)
        }
    }

    /**
     * Returns a new list; for example, [PENDING, IGNORED, STARTED] with COMPLETE gives [COMPLETE,
     * IGNORED, COMPLETE].
     */
    private fun replaceStatus(operations: List<BookConflictInfo>, state: ResolutionState): List<BookConflictInfo> {
        return operations.map {
            when (it.state) {
                ResolutionState.PENDING, ResolutionState.STARTED -> it.copy(state=state)
                else -> it
            }
        }
    }

    /**
     * A null from getContentIfNotHandled skips the event. LOGIN reapplies whatever user
     * authService now holds.
     */
    private fun onAuthalyticsEvent(event: Resource<LoginEvent>) {
        val status = event.getContentIfNotHandled() ?: return

        when (status) {
            LoginEvent.LOGIN -> updateStateForUser(authService.user)
            LoginEvent.LOGOUT -> handleLogout(false)
            LoginEvent.LOGOUT_AND_RESET_CONTENT -> handleLogout(true)
            else -> {}
        }
    }

    // Stops all sync work, switches to the guest state and optionally wipes the local content
    fun handleLogout(resetContent: Boolean) {
        // Workers and the timer stop first so no new sync is queued; the guest state then turns
        // auto sync off.
        cancelWorkers()
        refreshTimer?.cancel()
        refreshTimer = null
        updateStateForUser(GuestUser.NO_USER)
        broadcastCloudServiceEvent(SyncEvent.SyncEventType.SYNC_STATUS_CHANGED)

        if (resetContent) {
            // The reset event is relayed only after loadAll returns.
            scope.launch {
                localStorage.loadAll()
                relayUserAccountActionEvent(LoginEvent.LOGOUT_AND_RESET_CONTENT)
            }
        } else {
            relayUserAccountActionEvent(LoginEvent.LOGOUT)
        }
    }

    override val user: UserInfo
        get() = authService.user

    /**
     * Each call replaces the previous timer. The daemon timer first fires after 900000 ms (15
     * minutes) and then at that fixed rate, on its own thread, which is why runPeriodicSync locks.
     */
    private fun startPeriodicSync() {
        refreshTimer?.cancel()
        refreshTimer = null

        // Runs every 15 minutes
        val timer = Timer("NimbusCloudServiceTimer", true)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runPeriodicSync()
            }
        }, 900000L, 900000L)

        refreshTimer = timer
    }

    /**
     * Settings are saved first because refreshSchedule and the work constraints read them back
     * through getSyncSettings.
     */
    fun updateSyncPreferences(settings: SyncPreferences) {
        preferences.setSyncSettings(settings)
        val cloudChanged = cloudEnabled != settings.syncEnabled
        cloudEnabled = settings.syncEnabled
        val networkChanged = updateNetworkState(networkMonitor.isConnected(),
            networkMonitor.getConnectionType(), settings)

        // Change in configuration with the same network state, refresh
        if (cloudChanged && !networkChanged) {
            // For example, turning sync on while on Wi-Fi leaves syncAllowed unchanged, so only
            // this call reschedules.
            refreshSchedule()
        }
    }

    /**
     * A request that fails any gate is dropped without being marked pending.
     */
    private fun runPeriodicSync() {
        synchronized(this) {
            if (!authService.isLoggedIn() || !syncAllowed || !autoSyncEnabled || !cloudEnabled) {
                return
            }

            // While a sync runs, or any conflict is pending or started, the request is remembered
            // once in syncPending instead of being queued.
            if (syncInProgress || hasPendingOperations()) {
                syncPending = true
                return
            }

            syncInProgress = true
            val request = createSyncWork()
            WorkManager.getInstance(appContext).enqueueUniqueWork(syncWorkerName, ExistingWorkPolicy.KEEP, request)
        }
    }

    private fun onMigrationStatusChanged(status: MigrationStatus) {
        // Auto sync is allowed only once migration is completed or not needed, and then only if
        // enabled in the settings.
        autoSyncEnabled = when (status) {
            MigrationStatus.MIGRATION_COMPLETED, MigrationStatus.MIGRATION_NOT_NEEDED -> getSyncSettings().syncEnabled
            else -> false
        }
        // Reschedules on every status change, even when autoSyncEnabled keeps its value.
        refreshSchedule()
    }

    /**
     * Each conflicting book becomes a PENDING entry with strategy 0; only the map key is kept.
     */
    fun replaceOperations(remoteOnlyBooks: Map<Long, BookConflict>) {
        val pending = remoteOnlyBooks.map { entry ->
            BookConflictInfo(entry.key, 0, ResolutionState.PENDING)
        }

        synchronized(stateLock) {
            // The old round's observer is detached first, so results tagged for that round no
            // longer change the list.
            conflictWorkLiveData?.removeObserver(conflictObserver)
            conflictWorkLiveData = null

            // With no new conflicts and an empty list, nothing is reset and no conflict observer
            // stays attached.
            if (pending.isEmpty() && cloudOperations.isEmpty()) {
                return
            }

            // Each round gets a fresh tag and observer, and the list is replaced outright.
            // postValue lets any thread call this, and observers get the list on a later
            // main-thread pass.
            val name = generateConflictWorkName()
            val liveData = WorkManager.getInstance(appContext).getWorkInfosByTagLiveData(name)
            liveData.observe(ProcessLifecycleOwner.get(), conflictObserver)

            conflictWorkLiveData = liveData
            conflictResolutionTag = name
            cloudOperations = pending
            operationsLiveData.postValue(pending)
        }
    }

    /**
     * Acts only on a book whose strategy is still 0, so a second choice for the same book is
     * ignored. DO_NOT_USE marks the entry IGNORED and queues nothing; any other strategy marks it
     * STARTED and queues one request under the current tag.
     */
    fun updateOperationStrategy(bookId: Long, strategy: ConflictStrategy) {
        synchronized(stateLock) {
            val found = cloudOperations.any { it.bookId == bookId && it.strategy == 0 }
            if (found) {
                val status = when(strategy) {
                    ConflictStrategy.DO_NOT_USE -> ResolutionState.IGNORED
                    else -> ResolutionState.STARTED
                }

                if (strategy != ConflictStrategy.DO_NOT_USE) {
                    val request = createConflictResolutionWork(bookId, strategy, conflictResolutionTag)
                    WorkManager.getInstance(appContext).enqueue(request)
                }

                val updated = cloudOperations.map {
                    when (it.bookId) {
                        bookId -> it.copy(strategy = strategy.ordinal + 1, state = status)
                        else -> it
                    }
                }

                cloudOperations = updated
                operationsLiveData.postValue(updated)
            }
        }
    }

    /**
     * Only finished work changes an entry, matched by the book id in its output. A result without
     * that key reads -1 and matches no entry unless a book has that id.
     */
    private fun onConflictsResolved(operations: List<WorkInfo>) {
        val pendingLeft = synchronized(stateLock) {
            for (entry in operations) {
                val status = when (entry.state) {
                    WorkInfo.State.SUCCEEDED -> ResolutionState.COMPLETE
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> ResolutionState.FAILED
                    else -> continue
                }

                val bookId = entry.outputData.getLong("response.param.bookId", -1L)
                val index = cloudOperations.indexOfFirst { it.bookId == bookId }
                if (index != -1) {
                    // Copy-on-write, so lists already posted to observers are never changed in
                    // place.
                    cloudOperations = cloudOperations.toMutableList()
                            .also {
                                val item = it[index]
                                it[index] = item.copy(state = status)
                            }.toList()
                }
            }

            operationsLiveData.value = cloudOperations
            hasPendingOperations()
        }
        // Once nothing is pending or started, refreshSchedule lets a sync that open conflicts
        // deferred run.
        if (!pendingLeft) {
            refreshSchedule()
        }
    }

    /**
     * JVM monitors are reentrant, so calling this from inside a stateLock block does not deadlock.
     */
    fun hasPendingOperations(): Boolean {
        synchronized(stateLock) {
            return cloudOperations.any { it.state == ResolutionState.PENDING || it.state == ResolutionState.STARTED }
        }
    }

    /**
     * Applies one strategy to every entry still at 0, and entries that already have a choice keep
     * it. Requests are built under the lock but enqueued after it.
     */
    fun applyStrategyToAll(strategy: ConflictStrategy) {
        val status = when(strategy) {
            ConflictStrategy.DO_NOT_USE -> ResolutionState.IGNORED
            else -> ResolutionState.STARTED
        }

        val work = mutableListOf<OneTimeWorkRequest>()
        synchronized(stateLock) {
            var updateNeeded = false
            val updated = cloudOperations.map {
                when (it.strategy) {
                    0 -> {
                        updateNeeded = true

                        if (status != ResolutionState.IGNORED) {
                            work.add(createConflictResolutionWork(it.bookId, strategy, conflictResolutionTag))
                        }

                        it.copy(strategy = strategy.ordinal + 1, state = status)
                    }
                    else -> it
                }
            }

            if (updateNeeded) {
                cloudOperations = updated
                operationsLiveData.postValue(cloudOperations)
            }
        }

        if (work.isNotEmpty()) {
            // The requests run one after another under one unique name, and APPEND places them
            // after any chain already queued there. For example, three books give a chain of
            // three; a failed request also fails those after it.
            var continuation = WorkManager.getInstance(appContext)
                    .beginUniqueWork(conflictWorkerName, ExistingWorkPolicy.APPEND, work.first())
            for (i in 1 until work.size) {
                continuation = continuation.then(work[i])
            }
            continuation.enqueue()
        }
    }

    /**
     * Returns true only when syncAllowed flips, and any connection type other than WIFI or
     * CELLULAR is not allowed. For example, CELLULAR with the cellular option off gives false; if
     * Wi-Fi allowed sync before, refreshSchedule then cancels the work and the timer.
     */
    private fun updateNetworkState(isConnected: Boolean, connectionType: ConnectionType, settings: SyncPreferences): Boolean {
        // If connected, allow either unmetered/wifi or cellular if enabled in the settings
        val noActions = isConnected && (connectionType == ConnectionType.WIFI ||
                        connectionType == ConnectionType.CELLULAR && settings.syncOverCellularEnabled)

        if (syncAllowed != noActions) {
            // Reschedule only if state has changed
            if (syncAllowed != noActions) {
                syncAllowed = noActions
                refreshSchedule()
            }

            // The status event is sent only for a signed-in user.
            if (authService.isLoggedIn()) {
                broadcastCloudServiceEvent(SyncEvent.SyncEventType.SYNC_STATUS_CHANGED)
            }
            return true
        }

        return false
    }

    /**
     * With all three flags true, a sync runs now and the timer restarts; otherwise the sync and
     * conflict chains and the timer are cancelled.
     */
    fun refreshSchedule() {
        if (autoSyncEnabled && cloudEnabled && syncAllowed) {
            runPeriodicSync()
            startPeriodicSync()
        } else {
            cancelWorkers()
            refreshTimer?.cancel()
            refreshTimer = null
        }
    }

    /**
     * With syncPending cleared, onSyncCompleted sees the cancelled run with no pending request and
     * queues no follow-up.
     */
    fun cancelWorkers() {
        synchronized(this) {
            syncPending = false
            WorkManager.getInstance(appContext).cancelUniqueWork(syncWorkerName)
            WorkManager.getInstance(appContext).cancelUniqueWork(conflictWorkerName)
        }
    }

    /**
     * Must run on the main thread, since the cloud-user branch attaches a LiveData observer.
     */
    fun updateStateForUser(user: UserInfo) {
        if (user is NimbusCloudUser) {
            // Follows migration the same way onMigrationStatusChanged does, but reschedules only
            // when the value changes.
            val migrationSyncEnabled = when (nimbusMigration.getMigrationState()) {
                MigrationStatus.MIGRATION_COMPLETED, MigrationStatus.MIGRATION_NOT_NEEDED -> getSyncSettings().syncEnabled
                else -> false
            }
            if (autoSyncEnabled != migrationSyncEnabled) {
                autoSyncEnabled = migrationSyncEnabled
                refreshSchedule()
            }

            markedDeleted = false
            // Deletions are marked rather than removed while a cloud user is signed in; the guest
            // branch uses plain deletion.
            localChangeTracker.setDeleteMode(DataPersistence.DeleteMode.MARK_AS_DELETED)
            userSession = userServiceProvider.getSyncManager(user)

            updateNetworkState(networkMonitor.isConnected(), networkMonitor.getConnectionType(),
                    getSyncSettings())
            networkMonitor.unregister(this)
            networkMonitor.register(this)

            // A different stored user id wipes local content first, blocking this thread until
            // clearAll returns, and only then is the new id saved. A first login with no stored id
            // keeps the content.
            val currentId = preferences.getUserId()
            if (currentId != null && user.userId != currentId) {
                runBlocking {
                    localStorage.clearAll()
                }
            }
            preferences.setUserId(user.userId)

            // Only one sync observer exists at a time, bound to the process lifetime.
            syncWorkLiveData?.removeObserver(workInfoObserver)

            val liveData: LiveData<List<WorkInfo>> = WorkManager.getInstance(appContext)
                    .getWorkInfosForUniqueWorkLiveData(syncWorkerName)

            liveData.observe(ProcessLifecycleOwner.get(), workInfoObserver)
            syncWorkLiveData = liveData
        } else {
            localChangeTracker.setDeleteMode(DataPersistence.DeleteMode.DELETE)
            userSession = null

            networkMonitor.register(this)

            syncWorkLiveData?.removeObserver(workInfoObserver)
            syncWorkLiveData = null

            // Turning auto sync off for a guest cancels the workers and the timer through
            // refreshSchedule.
            if (autoSyncEnabled) {
                autoSyncEnabled = false
                refreshSchedule()
            }
            lastStrategy = ConflictStrategy.USE_NEWEST.ordinal + 1
        }
    }
}
