/*
 * Holds the sign-up form state and derives each field's error and the submit availability from it.
 * The update methods set emailError, passwordError and confirmError, and publishErrors then pushes
 * the non-null ones into errors at once, so the updates must run first. updateSubmitState writes
 * hasValidInput, which isSubmitDisabled combines with emailAvailability. loading follows
 * emailChecking and is true only while availability is LOADING.
 */
package signup

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.auth2.AuthError
import app.auth2.AuthViewModel
import app.auth2.GenericAuthError
import app.auth2.PasswordMismatchError
import app.auth2.ServerAuthError
import app.auth2.WeakPasswordError
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import auth2.SingleEventLiveData
import app.password.PasswordStrength
import app.password.PatternValidator

class SignUpViewModel : AuthViewModel() {
    var signUpRequest = SignUpRequest()
    var confirmPassword = ""

    /**
     * This compares against the request's current password, so changing either field needs a fresh
     * check.
     */
    fun passwordsMatch() = confirmPassword == signUpRequest.password

    val passwordStrength = MutableLiveData<PasswordStrength>()
    val emailAvailability = MutableLiveData<AvailabilityState>()

    val emailChecking = emailAvailability.map(IsLoadingMapper::apply)

    var emailError: AuthError? = null
    var passwordError: WeakPasswordError? = null
    var confirmError: AuthError? = null

    override val loading: LiveData<Boolean>
        get() = emailChecking

    enum class AvailabilityState {
        UNCHECKED,
        AVAILABLE,
        UNAVAILABLE,
        LOADING
    }

    val emailValidator = PatternValidator(Patterns.EMAIL_ADDRESS)
    val isEmailValid get() = emailValidator.matches(signUpRequest.email)

    object IsLoadingMapper : androidx.arch.core.util.Function<AvailabilityState, Boolean> {
        override fun apply(input: AvailabilityState): Boolean {
            return input == AvailabilityState.LOADING
        }
    }

    /**
     * Example: input is valid but availability is UNCHECKED, so submit stays disabled; a null
     * hasValidInput also counts as invalid.
     */
    val isSubmitDisabled
        get() = hasValidInput.value != true ||
            emailAvailability.value != AvailabilityState.AVAILABLE

    fun updateEmailError() {
        this.emailError = when {
            // An empty email gets a message-less error, kept apart from the invalid-format message
            // below.
            signUpRequest.email.isEmpty() -> GenericAuthError()
            !isEmailValid -> GenericAuthError(R.string.authentication_invalid_email_error_message)
            else -> null
        }
    }

    fun updatePasswordError() {
        this.passwordError = when {
            // An empty password gives WeakPasswordError(0); a non-empty password that is not
            // STRONG, or whose strength is null, gives the default WeakPasswordError.
            signUpRequest.password.isEmpty() -> WeakPasswordError(0)
            passwordStrength.value != PasswordStrength.STRONG -> WeakPasswordError()
            else -> null
        }
    }

    // An empty confirmation only gets an error when showHidden is set
    fun updateConfirmError(showHidden: Boolean) {
        this.confirmError = when {
            // This return leaves confirmError as it was, so an earlier mismatch error stays in
            // place.
            confirmPassword.isEmpty() && !showHidden -> return
            confirmPassword.isEmpty() -> ServerAuthError()
            !passwordsMatch() -> PasswordMismatchError()
            else -> null
        }
    }

    fun publishErrors() {
        // Cleared fields are dropped: with only an email error the list has one entry, and with
        // none it is empty.
        errors.setValue(
            listOfNotNull(
                emailError,
                passwordError,
                confirmError
            )
        )
    }

    fun updateSubmitState() {
        // Example: a valid email with STRONG strength but mismatched passwords gives false, and so
        // does a null strength.
        hasValidInput.setValue(
            (isEmailValid &&
                passwordStrength.value == PasswordStrength.STRONG &&
                passwordsMatch())
        )
    }

    val submitEnabled = SingleEventLiveData<Boolean>()
}
