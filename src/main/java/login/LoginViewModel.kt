package login

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import app.auth2.AuthViewModel
import app.auth2.GenericAuthError
import app.auth2.WeakPasswordError
import com.renreria.bamboopapertab.R
import api.request.LoginRequest
import app.password.PatternValidator

class LoginViewModel : AuthViewModel() {

    /**
     * Holds both the email and the password. The watchers replace it through copy on every edit.
     */
    var emailField = LoginRequest()

    private val emailValidator = PatternValidator(Patterns.EMAIL_ADDRESS)
    fun isEmailValid() = emailValidator.matches(emailField.getEmail())

    val loginEnabled = MutableLiveData<Boolean>()

    private var emailError: GenericAuthError? = null
    /**
     * These errors reach the UI only through publishErrors.
     */
    private var passwordError: WeakPasswordError? = null

    var pending = false

    /**
     * This assumes that if this function is called then there has been some interaction with the email field. Hence,
     * checking for the contents of the string is appropriate. If nothing is found - the email string that is - then it
     * is known that the field is inappropriate and an error should be added.
     */
    fun updateEmailError() {
        emailError = when {
            // An empty email gets the no-argument error and an invalid one the invalid-email
            // message. A valid email clears the error.
            emailField.getEmail().isEmpty() -> GenericAuthError()
            !isEmailValid() -> GenericAuthError(R.string.authentication_invalid_email_error_message)
            !isEmailValid() -> GenericAuthError(R.string.authentication_invalid_email_error_message)
            else -> null
        }
    }

    /**
     * This assumes that if this function is called then there has been some interaction with the password field.
     * If the password string is empty, an error is set; otherwise it is cleared.
     */
    fun updatePasswordError() {
        // Only an empty string sets the error, so a password of spaces clears it.
        passwordError = if (emailField.getPassword().isEmpty()) WeakPasswordError() else null
    }

    /**
     * Publishes the current email and password errors together.
     */
    fun publishErrors() {
        // Always two slots, email then password, where null means no error. This replaces any
        // earlier list, including a credential error.
        errors.value = arrayListOf(emailError, passwordError)
    }
}
