package com.renreria.bamboopapertab.forceupdate

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renreria.bamboopapertab.LauncherActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.CloudService
import com.renreria.bamboopapertab.util.dialog.getBuilder
import com.renreria.bamboopapertab.util.dialog.showDialog
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

// Shows a dialog asking the user to upgrade the app.
class ForceUpdate(val appVersionCheck: AppVersionCheck, val cloudService: CloudService) {
    // The weak reference is needed to avoid keeping a reference to the activities
    var currentActivity: WeakReference<Activity>? = null
    var updatePending = false
    val dialogs: MutableMap<Int, WeakReference<DialogInterface>?> = mutableMapOf()

    // This monitors when the app process comes to the foreground
    val processLifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppStart() {
            // This only works with AppVersionCheckImpl; any other AppVersionCheck implementation
            // throws ClassCastException here.
            val versionCheck = appVersionCheck as AppVersionCheckImpl
            if (versionCheck.cloudService.isAvailable()) {
                versionCheck.scope.launch {
                    versionCheck.fetchLatestVersion()
                }
            } else if (versionCheck.availabilityListener == null) {
                // Use the last stored response until the service becomes available
                val storedResponse = versionCheck.settings.getVersionResponse()
                if (storedResponse != null) {
                    versionCheck.onVersionResponse(storedResponse)
                }
                // The listener is registered only while availabilityListener is null, so repeated
                // starts while the service is unavailable add just one listener.
                val listener = CloudAvailabilityListener(versionCheck)
                versionCheck.cloudService.addListener(listener)
                versionCheck.availabilityListener = listener
            }
        }
    }

    // This monitors activity lifecycles to know when to show the dialog
    val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            // A pause only clears the tracked activity if it is that same activity, so a pause
            // arriving after another activity resumed leaves the newer one tracked.
            if (activity == currentActivity?.get())
                currentActivity = null
        }

        override fun onActivityResumed(activity: Activity) {
            // We don't want to show the dialog on these activities
            if (activity is LauncherActivity) return
            // LauncherActivity returns before this, so a pending update waits for the next other
            // activity to resume.
            currentActivity = WeakReference(activity)

            if (updatePending) {
                // The flag is cleared before showing, so one pending update produces one dialog.
                updatePending = false
                showUpdateDialog(activity)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            dialogs[activity.hashCode()]?.get()?.dismiss()
            dialogs[activity.hashCode()] = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
    }

    fun showUpdateDialog(activity: Activity) {
        // A dialog is already showing on this activity
        if (dialogs[activity.hashCode()]?.get() != null) return

        val storeIsAvailable = try {
            // Throws NameNotFoundException when the Play Store package is absent; the button then
            // reads OK but still tries the store link.
            activity.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        val listenerLabel = if(storeIsAvailable) R.string.force_update_dialog_btn_label
        else R.string.alert_dialog_ok

        // The dialog can only be left through its button
        val dialog = getBuilder(activity).apply {
            setTitle(R.string.force_update_dialog_title)
            setMessage(R.string.force_update_dialog_message)
            setPositiveButton(listenerLabel) { _: DialogInterface?, _: Int ->
                redirectToAppStoreListing(activity)
            }
            setCancelable(false)
        }.create()

        showDialog(activity, dialog)

        // Recorded after showing so the check above blocks a second dialog on this activity until
        // it is destroyed.
        dialogs[activity.hashCode()] = WeakReference(dialog)
    }

    private fun redirectToAppStoreListing(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
            )
        } catch (e: ActivityNotFoundException) {
            // No store app can open the listing
        }
    }
}
