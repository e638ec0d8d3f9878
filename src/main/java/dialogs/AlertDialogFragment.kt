/*
 * Builds a two-button AlertDialog from four nullable strings that are set on the fragment before
 * it is shown. Button clicks go to the host activity when it implements Listener. The strings
 * survive recreation: onSaveInstanceState saves them and onCreateDialog reads them back.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Two-button alert whose answers go to the hosting activity's Listener: the left button cancels,
 * the right one confirms.
 */
class AlertDialogFragment : DialogFragment() {

    interface Listener {
        fun onCancel()

        fun onConfirm()
    }

    var title: String? = null
    var message: String? = null
    var leftAction: String? = null
    var rightAction: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // After recreation the fields of the new instance start out null, so the saved strings are
        // put back before the dialog is built.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title")
            message = savedInstanceState.getString("message")
            leftAction = savedInstanceState.getString("leftAction")
            rightAction = savedInstanceState.getString("rightAction")
        }
        // When the host activity does not implement Listener this is null, and both buttons then
        // only dismiss the dialog.
        val listener = activity as? Listener
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(leftAction) { _, _ -> listener?.onCancel() }
            .setPositiveButton(rightAction) { _, _ -> listener?.onConfirm() }
            .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putString("message", message)
        outState.putString("leftAction", leftAction)
        outState.putString("rightAction", rightAction)
    }
}
