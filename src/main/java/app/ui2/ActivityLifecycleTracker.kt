/*
 * Registers itself for activity lifecycle callbacks when constructed. On each activity creation it
 * records whether the configuration reports Samsung DeX desktop mode, and whether the
 * is_smartphone resource is true. Without DeX it unregisters after the first creation, so both
 * flags stay fixed from then on. In DeX mode it keeps listening and refreshes the flags on every
 * later creation. All other lifecycle events are ignored.
 */
package app.ui2

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import com.renreria.bamboopapertab.R

class ActivityLifecycleTracker(val app: Application) : Application.ActivityLifecycleCallbacks {
    @JvmField var isSmartphone = false
    @JvmField var isSemDesktopMode = false

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val configuration = activity.resources.configuration

        // Samsung DeX: the configuration carries vendor fields only on those devices
        isSemDesktopMode = try {
            val configurationClass: Class<out Configuration> = configuration.javaClass
            // DeX is on when the configuration's instance field equals the static enabled
            // constant. For a static field, getInt ignores the object it is given. Any field that
            // is missing, inaccessible or non-static raises one of the caught exceptions, which
            // yields false.
            configurationClass.getField("SEM_DESKTOP_MODE_ENABLED")
                .getInt(configurationClass) == configurationClass.getField("semDesktopModeEnabled")
                .getInt(configuration)
        } catch (e: NoSuchFieldException) {
            false
        } catch (e: IllegalAccessException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }

        isSmartphone = activity.resources.getBoolean(R.bool.is_smartphone)
        if (!isSemDesktopMode) {
            app.unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, savedInstanceState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

}
