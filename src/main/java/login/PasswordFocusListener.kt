/*
 * Re-checks the password error and publishes all current errors when the password field loses
 * focus.
 */
package login

import android.view.View
import androidx.lifecycle.Lifecycle
import com.google.android.material.textfield.TextInputLayout
import com.renreria.nimbus.authentication.ui.login.LoginFormFragment

internal class PasswordFocusListener(
    form: TextInputLayout,
    private val fragment: LoginFormFragment
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // This is ignored unless the fragment is at least RESUMED, so focus loss in an inactive
        // fragment publishes no errors.
        if (hasFocus.not() && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.viewModel.apply {
                updatePasswordError()
                publishErrors()
            }
        }
    }
}
