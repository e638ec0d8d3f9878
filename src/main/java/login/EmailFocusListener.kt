/*
 * Re-checks the email error and publishes all current errors when the email field loses focus.
 */
package login

import android.view.View
import androidx.lifecycle.Lifecycle
import com.google.android.material.textfield.TextInputLayout
import com.renreria.nimbus.authentication.ui.login.LoginFormFragment

internal class EmailFocusListener(
    form: TextInputLayout,
    private val fragment: LoginFormFragment
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Focus changes while the fragment is below RESUMED are ignored, so no errors are
        // published then.
        if (hasFocus.not() && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.viewModel.apply {
                updateEmailError()
                publishErrors()
            }
        }
    }
}
