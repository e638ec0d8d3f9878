/*
 * Copies each password edit into the view model's LoginRequest. It keeps hasValidInput true only
 * when the email is valid and the password is non-blank.
 */
package login

import android.text.Editable
import android.text.TextWatcher
import com.renreria.nimbus.authentication.ui.login.LoginFormFragment

internal class PasswordFieldWatcher(
    private val fragment: LoginFormFragment
) : TextWatcher {

    override fun afterTextChanged(editable: Editable) {}

    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(charSequence: CharSequence, p1: Int, p2: Int, p3: Int) {
        with(fragment.viewModel) {
            emailField = emailField.copy(password = charSequence.toString())

            // Keep the log in button in a correct state and update the error(s)
            hasValidInput.value = isEmailValid() && !emailField.getPassword().isBlank()
            updatePasswordError()

            // Errors are published only for a non-blank password. Because updatePasswordError
            // tests emptiness, a password of only spaces gets no error and publishes nothing.
            if (emailField.getPassword().isNotBlank()) publishErrors()
        }
    }
}
