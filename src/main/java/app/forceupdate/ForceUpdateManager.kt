/*
 * Shows a non-cancelable dialog asking the user to update, with at most one live dialog per
 * activity, keyed in dialogs by the activity's hashCode. ActivityTracker and
 * ProcessLifecycleObserver are both built with this manager, and the tracker reads and writes its
 * dialogs, resumedActivity and pendingCheck state. The tracker shows the dialog when an activity
 * resumes while pendingCheck is set. Pressing the button opens the store listing for this package
 * and cancels cloudService's workers.
 */
package app.forceupdate

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.net.toUri
import app.cloud.nimbus.NimbusCloudService
import app.dialog.DialogUtils
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.forceupdate.ProcessLifecycleObserver
import java.lang.ref.WeakReference

class ForceUpdateManager(
    val gate: VersionGate,
    @JvmField val cloudService: NimbusCloudService,
) {
    val dialogs = mutableMapOf<Int, WeakReference<DialogInterface>?>()
    var resumedActivity: WeakReference<Activity>? = null
    var pendingCheck = false

    val lifecycleObserver = ProcessLifecycleObserver(this)
    val callbacks: Application.ActivityLifecycleCallbacks = ActivityTracker(this)

    fun showUpdateDialog(activity: Activity) {
        val hashCode = activity.hashCode()
        // A dialog still referenced for this activity means one is already up, and returning here
        // avoids stacking a second one.
        if (dialogs[hashCode]?.get() != null) {
            return
        }

        // getPackageInfo throws NameNotFoundException when com.android.vending is not installed,
        // which selects the plain OK label instead of the update label.
        val hasGooglePlay = try {
            activity.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        val label = if (hasGooglePlay) {
            R.string.force_update_dialog_btn_label
        } else {
            R.string.alert_dialog_ok
        }

        val dialog = DialogUtils.newBuilder(activity)
            .setTitle(R.string.force_update_dialog_title)
            .setMessage(R.string.force_update_dialog_message)
            .setPositiveButton(label, DialogInterface.OnClickListener { _, _ ->
                dialogs[hashCode] = null
                val applicationID = activity.packageName
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$applicationID".toUri()))
                } catch (anfe: ActivityNotFoundException) {
                    val msg = activity.getString(R.string.force_update_play_store_not_installed)
                    val prefix = if (anfe.message != null) "${anfe.message}, " else ""
                    Toast.makeText(activity, "$prefix$msg", Toast.LENGTH_SHORT).show()
                }

                // Runs whether or not the store listing could be opened.
                cloudService.cancelWorkers()
            })
            .setCancelable(false)
            .create()

        DialogUtils.showIfValid(dialog, activity)
        dialogs[hashCode] = WeakReference(dialog)
    }
}
