package app.viewutils

import android.view.View

/**
 * Sets the view's visibility (View.VISIBLE, INVISIBLE or GONE).
 */
fun View.visible(visibility: Int) {
    this.visibility = visibility
}
