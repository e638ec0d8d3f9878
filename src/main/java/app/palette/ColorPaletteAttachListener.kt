package app.palette

import android.view.View

/**
 * Stops the palette's focus tracking when its pager leaves the window, and starts it again when
 * the pager comes back.
 */
class ColorPaletteAttachListener(private val fragment: ColorPaletteFragment) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        fragment.focusListener?.let { v.viewTreeObserver.addOnGlobalFocusChangeListener(it) }
    }

    override fun onViewDetachedFromWindow(v: View) {
        fragment.focusListener?.let { v.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
    }
}
