/*
 * Forwards display changes to the callback only for the default display of a weakly held context's
 * window manager. Once the context is collected, or it yields no WindowManager, events are
 * silently dropped. Added and removed displays are ignored.
 */
package app.ui2

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowManager
import java.lang.ref.WeakReference

class DisplayChangeListener(
    context: Context,
    val callback: (Display) -> Unit
) : DisplayManager.DisplayListener {
    val contextRef = WeakReference<Context>(context)

    override fun onDisplayChanged(displayId: Int) {
        val context = contextRef.get() ?: return
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        val display = windowManager.defaultDisplay
        if(displayId == display.displayId)
        {
            callback.invoke(display)
        }
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit


}
