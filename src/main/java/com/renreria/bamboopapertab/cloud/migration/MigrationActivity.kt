/*
 * Hosts the cloud migration screen. It starts and binds NimbusMigrationService in onStart, unbinds
 * in onStop, and keeps a reference to the bound service in `service`. Observers built in onCreate,
 * onResume and on connection watch the cloud connection state and the service's migration state.
 * handleState maps each MigrationEvent to a screen change: a progress text, a blocking
 * MigrationMessageDialog, the sign-in flow, or leaving for LibraryActivity. detachFromService must
 * run before `service` is dropped so no observer stays registered on the service's state.
 */
package com.renreria.bamboopapertab.cloud.migration

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.ResourceParser
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.auth.LoginFlow
import app.host.HostActivity
import app.cloud.nimbus.NimbusCloudService
import com.renreria.bamboopapertab.LibraryActivity
import com.renreria.bamboopapertab.R
import app.dialog.DialogUtils
import app.ink.Resource
import migration.DialogClickListener
import migration.MigrationEvent
import app.ui2.ActionDialogClickListener
import app.ui2.MultiScreenObserver
import app.ui2.ResultObserver
import app.ui2.ScreenStateObserver

class MigrationActivity : HostActivity() {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    lateinit var progress: ProgressBar
    lateinit var progressTextView: TextView

    val cloudService = ResourceParser.cloudService(this) as NimbusCloudService

    @JvmField var service: NimbusMigrationService? = null
    /**
     * Lives for the whole activity instance, so a rebind after onStop and onStart does not refresh
     * the progress again.
     */
    var firstConnect = true

    /**
     * Connections arrive asynchronously after bindService. If one lands after onResume, the
     * observer registered here stays in place until the next onResume replaces it.
     */
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val s = (binder as? NimbusMigrationService.LocalBinder)?.service
            s?.apply {
                // Only the first connection refreshes the progress
                if (firstConnect) {
                    updateProgress()
                    firstConnect = false
                }

                publicMigrationState.observe(
                    this@MigrationActivity,
                    MultiScreenObserver(this@MigrationActivity, 4)
                )

                resumeMigration()
            }
            // Assigned only after the apply block, so `service` is still null while that block
            // runs. It is set to null when the binder is not a LocalBinder.
            service = s
        }

        // unbindService in onStop does not trigger this callback, so after an ordinary stop
        // `service` keeps its last value until the next connection or detachFromService.
        override fun onServiceDisconnected(name: ComponentName) {
            detachFromService()
        }
    }

    /**
     * Does nothing once the activity is finishing, so no fragment transaction is started on a
     * closing activity.
     */
    fun showDialog(dialog: MigrationMessageDialog) {
        if (!isFinishing) {
            progress.visibility = View.INVISIBLE
            progressTextView.visibility = View.INVISIBLE

            // Every dialog shares one tag, so dismissing the one already shown keeps at most one
            // message dialog on screen.
            val existingDialog = supportFragmentManager.findFragmentByTag("fragment.dialog")
            (existingDialog as? DialogFragment)?.dismiss()
            dialog.show(supportFragmentManager, "fragment.dialog")
        }
    }

    /**
     * A logged-out user gives a null id. That case and a blank id both reset the content; any
     * other id starts a login for that user.
     */
    fun startSignIn() {
        val userId = cloudService.user.userId
            .takeIf { cloudService.isLoggedIn() }
        if (userId.isNullOrBlank()) {
            cloudService.resetContent(this, false, true)
        } else {
            cloudService.startLogin(this, userId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result so the cloud service can finish login flows it started from this
        // activity.
        cloudService.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locks phones to portrait; other devices keep the default orientation.
        if (resources.getBoolean(R.bool.is_smartphone)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        setContentView(R.layout.activity_migration)
        progressTextView = findViewById<TextView>(R.id.migration_progress_text)!!
        progressTextView.visibility = View.VISIBLE
        progress = findViewById<ProgressBar>(R.id.migration_progress)!!

        cloudService.connectionState.observe(this, ResultObserver(this, 2))
    }

    override fun onPause() {
        super.onPause()

        service?.publicMigrationState?.removeObservers(this)
    }

    override fun onResume() {
        super.onResume()

        service?.publicMigrationState?.apply {
            removeObservers(this@MigrationActivity)
            observe(this@MigrationActivity, ScreenStateObserver(this@MigrationActivity, 3))
        }
    }

    override fun onStart() {
        super.onStart()

        // Starting the service as well as binding keeps it running after unbindService in onStop.
        // The stop-action intent sent on Idle ends it.
        startService(NimbusMigrationService.createStartIntent(this))
        bindService(NimbusMigrationService.createStartIntent(this), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        unbindService(serviceConnection)
    }

    fun detachFromService() {
        service?.publicMigrationState?.removeObservers(this)
        service = null
    }

    fun handleState(resource: Resource<out MigrationEvent>) {
        when (val event = resource.data) {
            // cancelNotification must run before detachFromService, because detaching clears
            // `service`.
            MigrationEvent.Idle -> {
                service?.cancelNotification()

                detachFromService()

                val intent = Intent(this, NimbusMigrationService::class.java).apply {
                    action = "com.renreria.bamboopaper.intent.action.STOP_MIGRATION_SERVICE"
                }
                startService(intent)

                val libraryActivityIntent = Intent.makeMainActivity(
                    ComponentName(this, LibraryActivity::class.java)
                ).apply {
                    // NEW_TASK with CLEAR_TASK gives the library a fresh task, and
                    // finishAndRemoveTask then removes this screen's task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(libraryActivityIntent)

                finishAndRemoveTask()
            }

            MigrationEvent.Started -> {
                detachFromService()
                finishAndRemoveTask()
            }

            MigrationEvent.Failed -> {
                progressTextView.visibility = View.GONE
            }

            MigrationEvent.Cancelled -> {
                progressTextView.visibility = View.VISIBLE
            }

            is MigrationEvent.MigrationStep -> {
                service?.cancelNotification()

                when (event) {
                    // Pending shows the no-internet dialog without a neutral button, since both
                    // neutral arguments are null.
                    MigrationEvent.MigrationStep.Pending -> {
                        showDialog(
                            MigrationMessageDialog.Factory.newInstance(
                                R.string.nimbus_migration_no_internet_dialog_title,
                                R.string.nimbus_migration_no_internet_dialog_text,
                                R.string.nimbus_migration_no_internet_dialog_btn_label,
                                null,
                                null
                            )
                        )
                    }
                    MigrationEvent.MigrationStep.Running -> startSignIn()
                    else -> {
                        showDialog(
                            MigrationMessageDialog.Factory.newInstance(
                                R.string.nimbus_migration_error_dialog_title,
                                R.string.nimbus_migration_error_dialog_text,
                                R.string.nimbus_migration_error_dialog_btn_label,
                                R.string.nimbus_migration_error_dialog_report_btn_label,
                                101
                            )
                        )
                    }
                }
            }

            is MigrationEvent.ProgressUpdate -> {
                // The template receives the label text and the event's progress value as its two
                // arguments.
                val progressValue = getString(R.string.nimbus_migration_screen_progress_text)
                progressTextView.text = getString(
                    R.string.nimbus_migration_screen_progress_template,
                    progressValue,
                    event.progress
                )
            }
        }
    }

    class MigrationMessageDialog : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // With cancelling off, back presses and outside touches do not close the dialog; only
            // its buttons can.
            isCancelable = false
        }

        companion object Factory {
            const val DEFAULT_CODE = 0

            fun newInstance(@StringRes title: Int, @StringRes text: Int, @StringRes buttonLabel: Int,
                            @StringRes neutralButtonLabel: Int?,
                            neutralButtonAction: Int?
            ): MigrationMessageDialog {
                return MigrationMessageDialog().apply {
                    // Null neutral values are stored as explicit null entries, which
                    // onCreateDialog checks before adding a third button.
                    arguments = bundleOf(
                        "titleResId" to title,
                        "textResId" to text,
                        "buttonLabelResId" to buttonLabel,
                        "neutralButtonLabelResId" to neutralButtonLabel,
                        "neutralButtonAction" to neutralButtonAction
                    )
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = DialogUtils.newBuilder(requireContext())

            // getInt returns a non-null Int whenever arguments exist, so each requireNotNull here
            // fails only when the dialog was created without arguments.
            builder.setTitle(getString(requireNotNull(arguments?.getInt("titleResId"))))

            builder.setMessage(getString(requireNotNull(arguments?.getInt("textResId"))))

            builder.setPositiveButton(
                requireNotNull(arguments?.getInt("buttonLabelResId")),
                ActionDialogClickListener(this, 1)
            )

            // A missing neutral label is stored as null, so the key alone does not mean a button
            if (arguments?.get("neutralButtonLabelResId") != null) {
                // getInt returns 0 for a key that maps to null, so a neutral label given without
                // an action yields action 0.
                val neutralButtonAction = arguments?.getInt("neutralButtonAction")

                builder.setNeutralButton(
                    requireNotNull(arguments?.getInt("neutralButtonLabelResId")),
                    DialogClickListener(0, this, neutralButtonAction)
                )
            }

            return builder.create()
        }
    }
}
