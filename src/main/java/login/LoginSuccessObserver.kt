/*
 * Closes the hosting activity with a result code when the observed login flag is true.
 */
package login

import androidx.lifecycle.Observer
import com.renreria.nimbus.authentication.ui.login.LoginFormFragment

internal class LoginSuccessObserver<T>(
    private val fragment: LoginFormFragment
) : Observer<T> {

    override fun onChanged(value: T) {
        // Any non-Boolean or null value fails this cast.
        val loggedIn = value as Boolean

        if (loggedIn) {
            // Close the hosting activity with the login result code
            fragment.activity?.let {
                it.setResult(0xFF4C)
                it.finish()
            }
        }
    }
}
