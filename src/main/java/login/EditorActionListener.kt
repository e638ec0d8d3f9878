/*
 * Handles the keyboard Done action by refreshing the password error, publishing the current
 * errors, then submitting the login.
 */
package login

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.renreria.nimbus.authentication.ui.login.LoginFormFragment

internal class EditorActionListener(
    form: TextInputLayout,
    private val fragment: LoginFormFragment
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.viewModel.apply {
                updatePasswordError()
                publishErrors()
            }

            fragment.submitLogin()
        }
        // Returning false leaves the event unconsumed, so the default IME handling still runs
        // after the submit.
        return false
    }
}
