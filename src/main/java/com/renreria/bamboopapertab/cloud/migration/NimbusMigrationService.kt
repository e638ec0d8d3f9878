/*
 * Runs the cloud migration as an Android service that clients bind to and watch through
 * migrationState. resumeMigration picks a path from the network state and the local record count:
 * a client-side run in migrationJob or a server-side run in restartJob. Both run on an IO scope
 * whose SupervisorJob keeps one failure from cancelling the other. Uncaught failures go to
 * exceptionHandler, which maps them to a MigrationStep, may send a report through
 * MigrationErrorReporter and shuts the service down. onCreate must run first, since it sets
 * migration and appNetworkMonitor, turns progress into foreground notifications and listens for
 * connectivity changes that stop or resume the work.
 */
package com.renreria.bamboopapertab.cloud.migration

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.auth.NimbusCloudUser
import app.cloud.nimbus.LocalBookException
import app.cloud.nimbus.NoHostException
import app.cloud.nimbus.UnauthorizedException
import app.cloud.nimbus.UserStorageProvider
import app.device.NotificationHelper
import app.ink.Resource
import app.state.ConnectionType
import app.state.NetworkStateListener
import com.renreria.bamboopapertab.LauncherActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import com.renreria.zushi.api.CloudError
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import migration.MigrationEvent
import migration.NimbusMigration
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class NimbusMigrationService:Service() {
    private val binder = LocalBinder()
    /**
     * Returned from onBind so that clients in the same process can call the service directly, for
     * example resumeMigration.
     */
    inner class LocalBinder : Binder() {
        val service: NimbusMigrationService get() = this@NimbusMigrationService
    }

    /**
     * Server-side run; while it is active, exceptionHandler leaves the state and the service alone
     * and resumeMigration starts nothing new.
     */
    private var restartJob: Job? = null
    private var migrationJob: Job? = null

    /**
     * With 1 local record and no job active, a client-side run starts. With 5 records and no
     * restartJob active, any client-side job is cancelled and joined before the server-side run.
     * With 1 record while migrationJob runs, only the current progress is posted.
     */
    fun resumeMigration(){
        // Offline means nothing can run, so any jobs are stopped and the state goes back to
        // Pending.
        if(!appNetworkMonitor.isConnected()) {
            shutdown()
            migrationState.postValue(Resource(MigrationEvent.MigrationStep.Pending))
            return
        }
        val localBookCount = migration.localRecordCount
        // A count of -1 is treated as unknown and leaves the jobs untouched.
        if(localBookCount == -1){
            migrationState.postValue(Resource(MigrationEvent.MigrationStep.Unknown))
            return
        }

        if (migrationJob?.isActive != true && restartJob?.isActive != true && localBookCount <= 2) {
            migrationState.postValue(Resource(MigrationEvent.Started))
            // On completion the job clears itself, posts Idle or Unknown from the result and stops
            // the service.
            migrationJob = scope.launch(exceptionHandler) {
                val result = migration.migrateContent()
                showResultNotification(result)
                migrationState.postValue(Resource(if(result) MigrationEvent.Idle else MigrationEvent.MigrationStep.Unknown))
                migrationJob = null
                stopForeground(true)
                stopSelf()
            }
            // Clears any earlier result notification (id 102) once a new run has been launched.
            cancelNotification()
        } else if(restartJob?.isActive != true){
            if(localBookCount > 2) {
                restartJob = scope.launch(exceptionHandler) {
                    // Waits for the client-side job to complete its cancellation before the
                    // server-side run starts.
                    migrationJob?.cancelAndJoin()
                    val result = migration.migrateContentServerSide()
                    showResultNotification(result)
                    migrationState.postValue(Resource(if(result) MigrationEvent.Idle else MigrationEvent.MigrationStep.Unknown))
                    migrationJob = null
                    stopForeground(true)
                    stopSelf()
                }
            } else {
                migrationState.postValue(Resource(MigrationEvent.ProgressUpdate(migration.progress.value)))
            }
        }
    }

    /**
     * Handles exceptions not caught inside the jobs launched with it. CloudError with code 503 or
     * 601 and NoHostException map to Pending without a report. UnauthorizedException maps to
     * Running without a report. Any other LocalBookException becomes Skipped and any other
     * CloudError becomes CloudFailure, and both are reported. Anything else is Unknown.
     */
    private val exceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                val report: Boolean
                val result =
                    when(exception) {
                        is CloudError -> {
                            if(exception.errorCode == HttpURLConnection.HTTP_UNAVAILABLE || exception.errorCode == 601){
                                report = false
                                MigrationEvent.MigrationStep.Pending
                            } else {
                                report = true
                                MigrationEvent.MigrationStep.CloudFailure
                            }
                        }
                        is LocalBookException -> {
                            when(exception){
                                is NoHostException -> {
                                    report = false
                                    MigrationEvent.MigrationStep.Pending
                                }
                                is UnauthorizedException -> {
                                    report = false
                                    MigrationEvent.MigrationStep.Running
                                }
                                else -> {
                                    report = true
                                    MigrationEvent.MigrationStep.Skipped
                                }
                            }
                        }
                        else -> {
                            report = false
                            MigrationEvent.MigrationStep.Unknown
                        }
                    }
                if (report) {
                    // Reporting runs as its own coroutine on the scope, so it goes on after the
                    // handler returns.
                    scope.launch(Dispatchers.IO) {
                        MigrationErrorReporter(this@NimbusMigrationService, exception).report()
                    }
                }
                // Skipped while restartJob is still active, so that run is not cancelled by
                // shutdown.
                if(restartJob?.isActive != true) {
                    migrationState.postValue(Resource(result))
                    migrationJob = null
                    shutdown()
                }
            }
        }

    /**
     * Cancels both jobs and drops the references, so later isActive checks read as not running.
     */
    private fun cancelJobs() {
        migrationJob?.cancel()
        migrationJob = null
        restartJob?.cancel()
        restartJob = null
    }

    /**
     * Stops everything and always shows the failure notification, including when the network
     * drops.
     */
    private fun shutdown() {
        cancelJobs()
        stopForeground(true)
        showResultNotification(false)
        stopSelf()
    }

    fun cancelNotification() {
        NotificationManagerCompat.from(this).cancel(102)
    }

    /**
     * Called when serverSideStartEventView changes; posts localRecordCount plus one, such as 3 for
     * 2 records, and only for a NimbusCloudUser.
     */
    fun updateProgress() {
        val progress = migration.localRecordCount+1
        if(migration.authenticationSession.user is NimbusCloudUser)
            migration.progressState.postValue(progress)
    }

    /**
     * Posts the completed or failed notification under id 102, replacing any earlier one; tapping
     * it opens LauncherActivity in a fresh task.
     */
    private fun showResultNotification(success: Boolean) {
        val resultIcon: Int
        val resultText: String
        if(success){
            resultIcon = R.drawable.icon_new_book_imported_small
            resultText = resources.getString(R.string.notification_nimbus_migration_completed)
        } else {
            resultIcon = R.drawable.icon_new_book_import_fail_small
            resultText = resources.getString(R.string.notification_nimbus_migration_failed)
        }

        val launchIntent = Intent.makeMainActivity(
            ComponentName(
                this,
                LauncherActivity::class.java
            )
        )
        launchIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        // From Android 12 a PendingIntent must state its mutability, so newer versions use
        // FLAG_IMMUTABLE.
        val launchPendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        NotificationHelper.createChannel(this)
        val notification = NotificationCompat.Builder(this, "Bamboo_paper")
            .setAutoCancel(true)
            .setContentTitle(resources.getString(R.string.app_name))
            .setContentText(resultText)
            .setSmallIcon(resultIcon)
            .setContentIntent(launchPendingIntent)
            .setTicker(resultText)
            .build()
        NotificationManagerCompat.from(this).notify(102, notification)
    }

    companion object MigrationIntents{
        /**
         * This action matches an empty branch in onStartCommand, so starting the service with it
         * only registers stateObserver.
         */
        fun createStartIntent(context: Context): Intent =
            Intent(context, NimbusMigrationService::class.java).apply {
                action = "com.renreria.bamboopaper.intent.action.START_MIGRATION_SERVICE"
            }
    }

    private val stateObserver = Observer<Any?> {
        updateProgress()
    }

    /**
     * Set in onCreate; reading it before then throws.
     */
    lateinit var migration: NimbusMigration

    private val supervisorJob = SupervisorJob()
    /**
     * Cancelled as a whole in onDestroy through supervisorJob.
     */
    private val scope = CoroutineScope(Dispatchers.IO+supervisorJob)
    /**
     * Written from IO threads, so every update goes through postValue.
     */
    @JvmField val migrationState = MutableLiveData<Resource<MigrationEvent>>()
    lateinit var appNetworkMonitor: AppNetworkMonitor

    private val networkListener = object : NetworkStateListener {
        // Remembers the Pending state posted on disconnect, so a later reconnect resumes only
        // once, and only if that state has not been marked handled.
        private var lastNetworkState: Resource<MigrationEvent>? = null

        override fun onNetworkChanged(
            isConnected: Boolean,
            networkType: ConnectionType
        ) {
            if (!isConnected) {
                shutdown()
                Resource<MigrationEvent>(MigrationEvent.MigrationStep.Pending).also {
                    lastNetworkState = it
                    migrationState.postValue(it)
                }
            } else {
                lastNetworkState?.let {
                    if(!it.handled) {
                        lastNetworkState = null
                        resumeMigration()
                    }
                }
            }
        }
    }
    /**
     * Read-only view of migrationState for observers.
     */
    val publicMigrationState: LiveData<Resource<MigrationEvent>> = migrationState

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        migration = UserStorageProvider.getInstance(this).getMigration()
        scope.launch {
            // Each progress value is posted. While the client-side job is active, it also
            // refreshes foreground notification 101, which opens MigrationActivity and offers a
            // cancel action that sends STOP_MIGRATION_SERVICE back to this service.
            migration.progress.collect{
                migrationState.postValue(Resource(MigrationEvent.ProgressUpdate(it)))
                if(migrationJob?.isActive == true){
                    val pendingIntent: PendingIntent
                    val resources = resources
                    val context: Context = this@NimbusMigrationService
                    val intent = Intent(context, MigrationActivity::class.java)
                        .apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                    pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getActivity(
                            context, 0,
                            intent, PendingIntent.FLAG_IMMUTABLE
                        )
                    } else {
                        PendingIntent.getActivity(
                            context, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
                    val cancelIntent = Intent(context, NimbusMigrationService::class.java).apply {
                        action = "com.renreria.bamboopaper.intent.action.STOP_MIGRATION_SERVICE"
                    }
                    val pendingCancelIntent =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getService(context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE)
                    } else {
                        PendingIntent.getService(context, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    }
                    val notifyString = resources.getString(R.string.notification_nimbus_migration)
                    val contentText =
                        resources.getString(R.string.notification_nimbus_migration_progress_template, notifyString, it)

                    NotificationHelper.createChannel(context)
                    // The bar is indeterminate, so the progress value shows only in the text.
                    val builder = NotificationCompat.Builder(context, "Bamboo_paper")
                        .setOngoing(true)
                        .setProgress(100, it, true)
                        .setContentTitle(resources.getString(R.string.app_name))
                        .setContentText(contentText)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.icon_new_book_generated_small)
                        .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.alert_dialog_cancel), pendingCancelIntent)

                    startForeground(101, builder.build())
                }
            }
        }

        // Registered after the collector starts; unregistered in onDestroy.
        appNetworkMonitor = AppNetworkMonitor.getInstance(this)
        appNetworkMonitor.register(networkListener)
    }

    /**
     * Undoes onCreate and onStartCommand: removes the observer, cancels the jobs and the scope's
     * supervisor, and stops listening for network changes.
     */
    override fun onDestroy() {
        super.onDestroy()
        migration.serverSideStartEventView.removeObserver(stateObserver)
        cancelJobs()
        supervisorJob.cancel(CancellationException("Service destroyed!"))
        appNetworkMonitor.unregister(networkListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, including STOP, which removes the observer again.
        migration.serverSideStartEventView.observeForever(stateObserver)
        when (intent?.action) {
            "com.renreria.bamboopaper.intent.action.START_MIGRATION_SERVICE" -> {
            }
            "com.renreria.bamboopaper.intent.action.STOP_MIGRATION_SERVICE" -> {
                migration.serverSideStartEventView.removeObserver(stateObserver)
                //Cancel migration notification
                cancelNotification()
                //Stop Foreground and Stop Service
                stopForeground(true)
                // Stops the service only if startId is the latest start request.
                stopSelfResult(startId)
                //Cancel migration
                if(migrationJob != null && migrationJob?.isCompleted != true) {
                    cancelJobs()
                    migrationState.postValue(Resource(MigrationEvent.Cancelled))
                }
                migrationJob = null
            }
        }
        // The system does not recreate the service after killing it.
        return Service.START_NOT_STICKY
    }
}
