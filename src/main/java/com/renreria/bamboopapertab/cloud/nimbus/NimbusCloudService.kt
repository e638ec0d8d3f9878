/*
 * Coordinates cloud sync for the signed-in user by enqueuing WorkManager jobs for syncing and for
 * conflict resolution, and publishes status through LiveData. Three flags gate sync: loggedIn and
 * syncEnabled make up isSyncActive, and syncAllowed reflects the network. trySync checks all three
 * plus authentication before it enqueues the unique sync work. User session changes, network
 * callbacks and preference changes all lead to refreshSyncState, which either starts work and a
 * 15-minute timer or cancels both. syncRunning and syncPending are guarded by the instance monitor
 * and the conflict list by lock, and finished sync or conflict work replays a deferred trySync.
 */
package com.renreria.bamboopapertab.cloud.nimbus

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest

import app.common.core.persistence.PersistenceManager
import app.common.core.cloud.CloudService
import app.common.core.cloud.NetworkMonitor
import app.common.core.cloud.AuthUi
import app.common.core.cloud.ConflictItem
import app.common.core.cloud.ConflictStrategy
import app.common.core.cloud.ConflictStatus
import app.common.core.cloud.SyncPreferences
import app.common.core.cloud.NetworkType as CloudNetworkType
import app.common.core.cloud.auth.AuthService
import app.common.core.cloud.auth.UserAccountAction
import app.common.core.cloud.auth.UserSession
import app.common.core.cloud.impl.AuthServiceImpl
import app.common.core.cloud.impl.CloudPreferences
import app.common.core.cloud.impl.LocalStorage
import app.common.core.cloud.impl.UserService
import app.common.core.cloud.impl.UserServiceProvider
import app.common.core.cloud.impl.model.SyncConflict
import app.common.core.cloud.migration.NimbusMigration
import app.common.core.cloud.migration.UserState
import app.common.core.util.Event

import com.renreria.bamboopapertab.cloud.AppNetworkMonitor

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch

/**
 * AuthService members that are not overridden here are forwarded to authService.
 */
@SuppressLint("WrongConstant")
class NimbusCloudService(
    context: Context,
    private val authService: AuthService,
    private val localStorage: LocalStorage,
    private val userServiceProvider: UserServiceProvider,
    private val persistenceManager: PersistenceManager,
    private val preferences: CloudPreferences,
    private val networkMonitor: NetworkMonitor,
    private val nimbusMigration: NimbusMigration
) :
    CloudService, AuthService by authService, AuthUi {

    /**
     * The application context is kept instead of the passed one, so this object retains no
     * Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Unconfined starts each launch on the caller's thread until its first suspension, and
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob())
    private val userAccountEvents = MutableLiveData<Event<UserAccountAction>>()

    // syncEnabled from user settings
    private var syncEnabled = syncPreferences().syncEnabled
    // preliminary condition to allow sync being started at all: network available && connection type allowed
    private var syncAllowed = false
    // logged in flag
    private var loggedIn = false
    private var keepWorkOnLogin = false

    private var userSession: UserService? = null
    private var workInfoLiveData: LiveData<MutableList<WorkInfo>>? = null
    /**
     * A unique work name such as "<package>.worker.sync", so WorkManager holds one sync chain for
     * this app under it.
     */
    private val syncWorkName = "${context.packageName}.worker.sync"
    private var syncTimer: Timer? = null
    private val syncObserver = Observer<MutableList<WorkInfo>> { syncWorkChanged(it) }

    private val conflictWorkName = "${context.packageName}.worker.conflictResolution"
    /**
     * A timestamped name used as the tag on conflict requests; updatePendingConflicts replaces it,
     * so the observer only sees work started for the latest conflict batch.
     */
    private var currentConflictWorkName = newConflictWorkName()
    private var conflictWorkLiveData: LiveData<MutableList<WorkInfo>>? = null
    private val conflictObserver = Observer<MutableList<WorkInfo>> { conflictWorkChanged(it) }

    /**
     * syncRunning marks an enqueued sync that has not finished, and syncPending records that
     * trySync was refused meanwhile so it can be repeated; both are guarded by the instance
     * monitor.
     */
    private var syncRunning = false
    private var syncPending = false
    /**
     * Guards pendingConflicts and the binding of the conflict work observer.
     */
    private val lock = Object()
    private var pendingConflicts: List<ConflictItem> = emptyList()
    private val conflictsLiveData = MutableLiveData<List<ConflictItem>>(pendingConflicts)
    private val broadcastEvents = MutableLiveData<Event<CloudService.Event>>()

    private var syncRetryState = 1

    /**
     * Ties the periodic timer to process foreground: a pause drops the timer, and a resume
     * restarts it when isSyncActive; syncAllowed is still checked by trySync on each tick.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onProcessPause() {
            cancelTimer()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onProcessResume() {
            if (isSyncActive()) {
                startPeriodicSync()
            }
        }
    }

    /**
     * Both casts require the concrete AuthServiceImpl and AppNetworkMonitor, so any other
     * implementation makes construction throw ClassCastException. The observeForever observers
     * stay registered for the life of this object.
     */
    init {
        (authService as AuthServiceImpl).userSessionChanges.observeForever {
            updateStateForUser(it)
        }
        nimbusMigration.migrationState.observeForever {
            broadcastCloudServiceEvent(it)
        }
        updateStateForUser(authService.currentUser)
        updateSyncAllowed(
            (networkMonitor as AppNetworkMonitor).connected,
            networkMonitor.networkType,
            syncPreferences()
        )
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Checks whether sync may run and starts the sync work if needed.
     */
    override fun trySync() {
        synchronized(this) {

            // Sync is skipped without queuing anything when the user is signed out, offline, on a
            // disallowed network, or has sync turned off.
            val authenticated = authService.isUserAuthenticated()
            if (!authenticated || !syncAllowed || !isSyncActive()) {
                return
            }

            // wait till the current work is finished
            if (syncRunning || hasPendingWork()) {
                // The deferred request is replayed by syncWorkChanged, or by conflictWorkChanged
                // once all conflict work has finished.
                syncPending = true
                return
            }

            // This flag is cleared only by syncWorkChanged, when the unique work reports a
            // finished state.
            syncRunning = true

            val syncWorkRequest = buildSyncRequest()
            // With KEEP, if work under syncWorkName is still enqueued or running, this request is
            // discarded and the existing work continues.
            WorkManager.getInstance(appContext).beginUniqueWork(
                syncWorkName,
                ExistingWorkPolicy.KEEP,
                syncWorkRequest
            ).enqueue()
        }
    }

    /**
     * Each conflict key becomes a PENDING item with no strategy. The whole list is replaced rather
     * than merged, so earlier decisions are dropped.
     */
    internal fun updatePendingConflicts(conflicts: Map<Long, SyncConflict>) {
        val items = conflicts.map { ConflictItem(it.key, null, ConflictStatus.PENDING) }
        synchronized(lock) {
            // The old observer is detached first, so results under a previous batch's tag no
            // longer touch the new list.
            conflictWorkLiveData?.removeObserver(conflictObserver)
            conflictWorkLiveData = null

            // in fact at this point either lists or conflictsWork is not empty
            if (items.isNotEmpty() || pendingConflicts.isNotEmpty()) {
                val name = newConflictWorkName()
                val liveData = WorkManager.getInstance(appContext)
                    .getWorkInfosByTagLiveData(name)
                // The observer is bound to the process lifecycle, so its callbacks run on the main
                // thread. postValue lets this method run from any thread.
                liveData.observe(ProcessLifecycleOwner.get(), conflictObserver)
                conflictWorkLiveData = liveData
                currentConflictWorkName = name
                pendingConflicts = items
                conflictsLiveData.postValue(items)
            }
        }
    }

    internal fun updateSyncAllowed(
        connected: Boolean,
        networkType: CloudNetworkType,
        prefs: SyncPreferences
    ): Boolean {
        // Worked cases: connected on WIFI gives true, connected on CELLULAR gives true only when
        // syncOverCellular is set, and a disconnected state or any other network type gives false.
        val newSyncAllowed = connected &&
                (networkType == CloudNetworkType.WIFI ||
                        (networkType == CloudNetworkType.CELLULAR && prefs.syncOverCellular))

        var stateChanged = false
        // Only a change triggers refreshSyncState and a status broadcast; the return value tells
        // callers whether that refresh already happened.
        if (syncAllowed != newSyncAllowed) {
            if (syncAllowed != newSyncAllowed) {
                syncAllowed = newSyncAllowed
                refreshSyncState()
            }
            if (authService.isUserAuthenticated()) {
                broadcastCloudServiceEvent(CloudService.Event.SYNC_STATUS_CHANGED)
            }
            stateChanged = true
        }

        return stateChanged
    }

    /**
     * An Active session sets up sync bookkeeping for that user, and any other session, including
     * SignedOut, tears it down.
     */
    private fun updateStateForUser(userSession: UserSession?) {
        when (userSession) {
            is UserSession.Active -> {
                // Sets loggedIn from the migration state and the syncEnabled preference, which may
                // already start or stop sync before the rest of this branch runs.
                updateSyncFromStatus(nimbusMigration.currentState())
                keepWorkOnLogin = false
                persistenceManager.setAction(PersistenceManager.Action.MARK_AS_DELETED)

                this.userSession = userServiceProvider.create(userSession)

                updateSyncAllowed(networkMonitor.connected, networkMonitor.networkType, syncPreferences())
                // Removing the listener before adding it keeps it registered once when an active
                // session is reported again.
                networkMonitor.removeListener(this)
                networkMonitor.addListener(this)

                // Local data is cleared, blocking this thread, only when a different user id was
                // stored; a first login with no stored user keeps the existing content.
                if (preferences.getUser() != null && userSession.userId != preferences.getUser()) {
                    runBlocking {
                        localStorage.clearLocalUserData() // clean the local user content on different user
                    }
                }
                preferences.setUser(userSession.userId)
                // The observer is moved to the unique sync work so syncWorkChanged sees its
                // completion; the previous binding is removed first to avoid double callbacks.
                workInfoLiveData?.removeObserver(syncObserver)
                workInfoLiveData = WorkManager.getInstance(appContext)
                    .getWorkInfosForUniqueWorkLiveData(syncWorkName)
                workInfoLiveData?.observe(ProcessLifecycleOwner.get(), syncObserver)
            }
            else -> {
                // setLoggedIn(false) at the end stops sync work and the timer through
                // refreshSyncState if the user had been logged in.
                persistenceManager.setAction(PersistenceManager.Action.DELETE)
                this.userSession = null
                networkMonitor.removeListener(this)
                workInfoLiveData?.removeObserver(syncObserver)
                workInfoLiveData = null
                setLoggedIn(false)
                syncRetryState = 1
            }
        }
    }

    // handles the state of the unique sync work once it is finished
    private fun syncWorkChanged(workInfos: List<WorkInfo>) {
        // Only the first WorkInfo is checked, and an empty list means no work exists under the
        // name. A finished state is SUCCEEDED, FAILED or CANCELLED.
        val state = workInfos.firstOrNull()?.state ?: return
        if (!state.isFinished) {
            return
        }
        // The deferred flag is read and cleared under the same monitor trySync uses, so a
        // concurrent request is either caught here or runs through trySync itself.
        val runAgain = synchronized(this) {
            syncRunning = false
            val pending = syncPending
            syncPending = false
            pending
        }
        broadcastCloudServiceEvent(CloudService.Event.SYNC_STATUS_CHANGED)
        if (runAgain) {
            trySync()
        }
    }

    // drops the started conflicts once all conflict resolution work is finished
    private fun conflictWorkChanged(workInfos: List<WorkInfo>) {
        // Waits until every request tagged with the current conflict name has finished. An empty
        // list also returns, so nothing is removed before any work exists.
        if (workInfos.isEmpty() || workInfos.any { !it.state.isFinished }) {
            return
        }
        synchronized(lock) {
            // Only STARTED items are dropped, so IGNORED and PENDING items stay visible. setValue
            // fits here because observer callbacks run on the main thread.
            pendingConflicts = pendingConflicts.filter { it.status != ConflictStatus.STARTED }
            conflictsLiveData.value = pendingConflicts
        }
        // A sync deferred while conflicts were open is retried, but trySync still refuses while
        // any item is PENDING.
        if (syncPending) {
            trySync()
        }
    }

    /**
     * Runs whenever loggedIn, syncEnabled or syncAllowed changes. For example, with loggedIn and
     * syncEnabled true but syncAllowed false, it cancels the unique sync and conflict work and the
     * timer.
     */
    fun refreshSyncState() {
        if (isSyncActive() && syncAllowed) {
            trySync()
            startPeriodicSync()
        } else {
            stopSyncWork()
            cancelTimer()
        }
    }


    /**
     * Example: SIGNED_IN_SYNC with syncEnabled false sets loggedIn to false, so the flag also
     * reflects the preference; any other state forces false.
     */
    internal fun updateSyncFromStatus(status: UserState) {
        val loggedIn =
            status == UserState.SIGNED_IN_OFFLINE || status == UserState.SIGNED_IN_SYNC
        setLoggedIn(if (loggedIn) syncPreferences().syncEnabled else false)
    }

    override fun onNetworkChanged(connected: Boolean, networkType: CloudNetworkType) {
        updateSyncAllowed(connected, networkType, syncPreferences())
    }

    /**
     * Main.immediate sets the value directly when already on the main thread and dispatches
     * otherwise, so setValue always runs on main.
     */
    internal fun broadcastCloudServiceEvent(eventType: CloudService.Event) {
        scope.launch(Dispatchers.Main.immediate) {
            broadcastEvents.value = Event(eventType)
        }
    }

    /**
     * The strategy is passed as its toString text, and the tag links the request to the observer
     * bound in updatePendingConflicts.
     */
    internal fun buildConflictRequest(
        bookId: Long,
        strategy: ConflictStrategy,
        tag: String
    ): OneTimeWorkRequest {
        val builder: OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(NimbusConflictResolutionWorker::class.java)
        val inputData = Data.Builder()
            .putLong(NimbusConflictResolutionWorker.REQUEST_PARAM_BOOK_ID, bookId)
            .putString(NimbusConflictResolutionWorker.REQUEST_PARAM_RESOLUTION_STRATEGY, strategy.toString())
            .build()
        builder.setInputData(inputData)
        builder.setConstraints(buildWorkConstraints())
        builder.addTag(tag)
        return builder.build()
    }

    internal fun buildSyncRequest(): OneTimeWorkRequest {
        val builder = OneTimeWorkRequest.Builder(NimbusSyncWorker::class.java)
        builder.setConstraints(buildWorkConstraints())

        // When the worker asks to retry, linear backoff adds WorkManager's minimum delay per
        // attempt, for example 10 s, 20 s, 30 s.
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, WorkRequest.MIN_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    override fun getUserState(): LiveData<Event<UserAccountAction>> {
        return userAccountEvents
    }

    internal fun buildWorkConstraints(): Constraints {
        val builder = Constraints.Builder()
        // Example: syncOverCellular false requires an unmetered network, while true accepts any
        // connection. The preferences are read fresh each time a request is built.
        builder.setRequiredNetworkType(if (syncPreferences().syncOverCellular) NetworkType.CONNECTED else NetworkType.UNMETERED)
        return builder.build()
    }

    internal fun cancelTimer() {
        syncTimer?.cancel()
        syncTimer = null
    }

    /**
     * Cancels by unique name only: the sync work and a chain started by resolveAllConflicts.
     * Requests from resolveConflict carry just a tag.
     */
    override fun stopSyncWork() {
        synchronized(this) {
            syncPending = false
            WorkManager.getInstance(appContext).cancelUniqueWork(syncWorkName)
            WorkManager.getInstance(appContext).cancelUniqueWork(conflictWorkName)
        }
    }

    /**
     * The millisecond suffix makes each batch's tag differ from earlier ones.
     */
    private fun newConflictWorkName() = "${appContext.packageName}.worker.conflictResolution${System.currentTimeMillis()}"

    /**
     * Covers only the user-side conditions; the network condition syncAllowed is checked
     * separately.
     */
    fun isSyncActive(): Boolean {
        return loggedIn && syncEnabled
    }

    override fun isUserAuthenticated(): Boolean {
        return currentUserState() != UserSession.SignedOut
    }

    /**
     * Reloads through CloudPreferences on every call, so the syncEnabled field can differ from it
     * until onSyncPreferencesChanged runs.
     */
    override fun syncPreferences(): SyncPreferences {
        return preferences.load()
    }

    /**
     * Work and the timer stop before the state is reset to signed out. With clearContent,
     * LOGOUT_AND_RESET_CONTENT is sent only after clearAllContent returns.
     */
    internal fun handleLogout(clearContent: Boolean) {
        stopSyncWork()
        cancelTimer()
        updateStateForUser(UserSession.SignedOut)
        broadcastCloudServiceEvent(CloudService.Event.SYNC_STATUS_CHANGED)

        if (clearContent) {
            scope.launch {
                localStorage.clearAllContent()
                relayUserAccountActionEvent(UserAccountAction.LOGOUT_AND_RESET_CONTENT)
            }
        } else {
            relayUserAccountActionEvent(UserAccountAction.LOGOUT)
        }
    }

    /**
     * Called inside trySync's monitor, which fixes the lock order as instance monitor first, then
     * lock. Any PENDING or STARTED item blocks sync, while IGNORED items do not.
     */
    internal fun hasPendingWork(): Boolean {
        synchronized(lock) {
            return pendingConflicts.any { it.status == ConflictStatus.PENDING || it.status == ConflictStatus.STARTED }
        }
    }

    private fun relayUserAccountActionEvent(action: UserAccountAction) {
        scope.launch(Dispatchers.Main.immediate) {
            userAccountEvents.value = Event(action)
        }
    }

    /**
     * Acts only on an undecided item for this book; a second call for the same book, or an unknown
     * id, returns with no change.
     */
    override fun resolveConflict(bookId: Long, strategy: ConflictStrategy) {
        synchronized(lock) {
            val existing = pendingConflicts.any { it.bookId == bookId && it.strategy == null }
            if (!existing) {
                return
            }

            // DO_NOTHING marks the item IGNORED and enqueues nothing. Any other strategy enqueues
            // one tagged request and marks the item STARTED, which conflictWorkChanged later
            // removes.
            val newState = when(strategy) {
                ConflictStrategy.DO_NOTHING -> ConflictStatus.IGNORED
                else -> ConflictStatus.STARTED
            }

            if (strategy != ConflictStrategy.DO_NOTHING) {
                val conflictRequest = buildConflictRequest(bookId, strategy, currentConflictWorkName)
                WorkManager.getInstance(appContext).enqueue(conflictRequest)
            }

            // A new list replaces the old one because the previous list has already been posted to
            // observers.
            val newList = ArrayList<ConflictItem>(pendingConflicts.size)
            pendingConflicts.forEach {
                var item = it
                if (it.bookId == bookId) {
                    item = ConflictItem(bookId, strategy, newState)
                }
                newList.add(item)
            }
            pendingConflicts = newList
            conflictsLiveData.postValue(pendingConflicts)
        }
    }

    /**
     * Every item whose strategy is still null gets this strategy, and items already decided keep
     * theirs.
     */
    override fun resolveAllConflicts(strategy: ConflictStrategy) {
        val newState = when(strategy) {
            ConflictStrategy.DO_NOTHING -> ConflictStatus.IGNORED
            else -> ConflictStatus.STARTED
        }
        val conflictWorkRequests = ArrayList<OneTimeWorkRequest>()

        synchronized(lock) {
            var modified = false
            val newList = ArrayList<ConflictItem>()
            pendingConflicts.forEach {
                var item = it
                if (it.strategy == null) {
                    item = it.copy(strategy = strategy, status = newState)
                    if (strategy != ConflictStrategy.DO_NOTHING) {
                        val conflictRequest =
                            buildConflictRequest(item.bookId, strategy, currentConflictWorkName)
                        conflictWorkRequests.add(conflictRequest)
                    }
                    modified = true
                }
                newList.add(item)
            }

            // Observers are notified only when at least one item changed.
            if (modified) {
                pendingConflicts = newList
                conflictsLiveData.postValue(newList)
            }
        }

        // The requests run one after another as a single chain under conflictWorkName, built
        // inside the lock and enqueued after leaving it. With KEEP, an unfinished chain under that
        // name stays and this chain is not added.
        if (conflictWorkRequests.isNotEmpty()) {
            var chain = WorkManager.getInstance(appContext).beginUniqueWork(conflictWorkName, ExistingWorkPolicy.KEEP, conflictWorkRequests.first())
            for (i in 1 until conflictWorkRequests.size) {
                chain = chain.then(conflictWorkRequests[i])
            }
            chain.enqueue()
        }
    }

    /**
     * Cancelling first means repeated calls keep a single timer. The first run comes 15 minutes
     * after start, and trySync then runs every 900000 ms on the timer's daemon thread.
     */
    internal fun startPeriodicSync() {
        cancelTimer()
        syncTimer = Timer("NimbusCloudServiceTimer", true)
        // runs every 15 minutes
        syncTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                trySync()
            }
        }, 900000L, 900000L)
    }

    override fun currentUserState(): UserSession {
        return authService.currentUserState()
    }

    /**
     * Refreshes only on an actual change, so setting the same value again neither restarts the
     * timer nor enqueues work.
     */
    internal fun setLoggedIn(value: Boolean) {
        if (loggedIn != value) {
            loggedIn = value
            refreshSyncState()
        }
    }

    /**
     * When the network gate changed, updateSyncAllowed has already refreshed, so a refresh runs
     * here only when syncEnabled alone changed. Example: turning sync off while on the same WIFI
     * refreshes once, here.
     */
    override fun onSyncPreferencesChanged(syncPreferences: SyncPreferences) {
        preferences.save(syncPreferences)

        val syncEnabledChanged = syncEnabled != syncPreferences.syncEnabled
        syncEnabled = syncPreferences.syncEnabled
        val userStateChanged =
            updateSyncAllowed(networkMonitor.connected, networkMonitor.networkType, syncPreferences)
        if (syncEnabledChanged && !userStateChanged) {
            refreshSyncState()
        }
    }
}
