/*
 * Snapshots the default display's density and size range when built from an activity. On each
 * change event for that display, it recomputes both values; if either differs, it relaunches the
 * app's launch activity in a new task and exits the process. The activity is held weakly, so
 * events arriving after it is collected do nothing.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.WindowManager
import java.lang.ref.WeakReference

class DisplayChangeRestarter(activity: Activity) : DisplayManager.DisplayListener {

    val density: Int
    val initialSize = Point()
    val activityRef: WeakReference<Activity> = WeakReference(activity)

    init {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        val minSize = Point()
        val maxSize = Point()
        display.getCurrentSizeRange(minSize, maxSize)
        density = metrics.densityDpi
        // Stores max(min.x, min.y) as x and max(max.x, max.y) as y. For example, min 1200x1128 and
        // max 1920x1848 give (1200, 1920). onDisplayChanged repeats the same reduction so the two
        // Points compare by value.
        initialSize.set(
            Math.max(minSize.x, minSize.y),
            Math.max(maxSize.x, maxSize.y)
        )
    }

    // Restarts the app when density or size range of the default display changes
    override fun onDisplayChanged(displayId: Int) {
        val activity = activityRef.get() ?: return
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        if(display != null && displayId == display.displayId)
        {
            val metrics = DisplayMetrics()
            display.getRealMetrics(metrics)
            val minSize = Point()
            val maxSize = Point()
            val size = Point()
            display.getCurrentSizeRange(minSize, maxSize)
            size.set(
                Math.max(minSize.x, minSize.y),
                Math.max(maxSize.x, maxSize.y)
            )

            if(density != metrics.densityDpi || size != initialSize)
            {
                val packageManager = activity.packageManager
                val intent = packageManager.getLaunchIntentForPackage(activity.packageName)
                activity.startActivity(Intent.makeRestartActivityTask(intent!!.component))
                // Exits the process right after queuing the restart intent, so the relaunched task
                // does not run alongside the old process.
                System.exit(0)
            }
        }
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit

}
