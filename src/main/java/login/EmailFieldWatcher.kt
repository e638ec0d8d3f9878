/*
 * Copies each email edit into the view model's LoginRequest. It keeps hasValidInput true only when
 * the email is valid and the password is non-blank.
 */
package login

import android.text.Editable
import android.text.TextWatcher
import com.renreria.nimbus.authentication.ui.login.LoginFormFragment

internal class EmailFieldWatcher(private val fragment: LoginFormFragment) : TextWatcher {

    override fun afterTextChanged(editable: Editable) {}

    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(charSequence: CharSequence, p1: Int, p2: Int, p3: Int) {
        with(fragment.viewModel) {
            emailField = emailField.copy(email = charSequence.toString())

            // Keep the log in button in a correct state and update the error(s)
            hasValidInput.value = isEmailValid() && !emailField.getPassword().isBlank()
            updateEmailError()

            // Errors are published only once the email is valid, so typing can clear a shown email
            // error but never shows a new one.
            if (isEmailValid()) publishErrors()
        }
    }
}
