/*
 * Forwards any click on its view to SignUpFragment.onContinueClicked for the fragment it holds.
 */
package signup

import android.view.View
import com.renreria.nimbus.authentication.ui.signup.SignUpFragment

class SignUpClickListener2(val fragment: SignUpFragment) :
    View.OnClickListener {
    override fun onClick(view: View) {
        SignUpFragment.onContinueClicked(fragment)
    }
}
