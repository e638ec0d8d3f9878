package app.dialog

import android.content.DialogInterface

/**
 * QuickActionManager hands this listener to every dialog it shows, as the dismiss listener.
 */
interface QuickActionListener {
    fun onActionSelected(resume: DialogInterface, target: ShowMode)
}
