/*
 * Feeds activity lifecycle events into ForceUpdateManager. It tracks the currently resumed
 * activity and shows a deferred update dialog on the next resume. It also dismisses an activity's
 * dialog when that activity is destroyed.
 */
package app.forceupdate

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renreria.bamboopapertab.LauncherActivity
import java.lang.ref.WeakReference

class ActivityTracker(private val manager: ForceUpdateManager) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // LauncherActivity is never tracked, so pendingCheck stays set until some other activity
        // resumes.
        if (activity is LauncherActivity) return
        manager.resumedActivity = WeakReference(activity)
        if (manager.pendingCheck) {
            manager.pendingCheck = false
            manager.showUpdateDialog(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears the reference only when the paused activity is the tracked one, leaving a
        // reference set by another activity untouched.
        if (activity == manager.resumedActivity?.get()) manager.resumedActivity = null
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        manager.dialogs[activity.hashCode()]?.get()?.dismiss()
        manager.dialogs[activity.hashCode()] = null
    }
}
