/*
 * A function object that, when invoked, moves the sign-up fragment along the signUp-to-login
 * navigation action with no arguments.
 */
package signup

import androidx.navigation.fragment.findNavController
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.ui.signup.SignUpFragment

class NavigateToLoginAction(val fragment: SignUpFragment) :
    () -> Unit {
    override fun invoke() {
        fragment.findNavController()
            .navigate(R.id.action_signUp_to_login, null)
    }
}
