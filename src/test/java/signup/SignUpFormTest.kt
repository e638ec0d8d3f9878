/*
 * Drives the sign-up and sign-in view models field by field under Robolectric, which also supplies
 * the R string resources the errors point to. Each field setter is followed by an explicit update
 * call, and errors appear in the published list only after publishErrors.
 */
package signup

import app.auth2.GenericAuthError
import app.auth2.PasswordMismatchError
import app.auth2.ServerAuthError
import app.auth2.WeakPasswordError
import app.password.PasswordStrength
import com.renreria.bamboopapertab.R
import login.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The form rules of the account screens. */
@RunWith(RobolectricTestRunner::class)
class SignUpFormTest {

    @Test
    fun signUpNeedsAValidEmailAStrongPasswordAndItsRepetition() {
        val form = SignUpViewModel()
        form.signUpRequest = form.signUpRequest.copy(email = "someone@mail.example", password = "Secret#2024x")
        form.passwordStrength.value = PasswordStrength.STRONG
        // The repetition differs from the password only in its last character, so the input is
        // still invalid.
        form.confirmPassword = "Secret#2024"
        form.updateSubmitState()
        assertFalse(form.hasValidInput.value!!)

        form.confirmPassword = "Secret#2024x"
        form.updateSubmitState()
        assertTrue(form.hasValidInput.value!!)
        // the e-mail must also be found available before submitting
        assertTrue(form.isSubmitDisabled)
        // isSubmitDisabled changes here without another updateSubmitState call, so it reflects the
        // availability state when read.
        form.emailAvailability.value = SignUpViewModel.AvailabilityState.AVAILABLE
        assertFalse(form.isSubmitDisabled)

        form.passwordStrength.value = PasswordStrength.WEAK
        form.updateSubmitState()
        assertFalse(form.hasValidInput.value!!)
    }

    @Test
    fun signUpErrorsNameEachFaultyField() {
        val form = SignUpViewModel()
        // An active observer is attached first, because LiveData built by transformations computes
        // its value only while observed.
        form.firstErrorRes.observeForever {}
        // "someone@" has no domain and "short" is rated weak, so each of the three fields gets an
        // error.
        form.signUpRequest = form.signUpRequest.copy(email = "someone@", password = "short")
        form.passwordStrength.value = PasswordStrength.WEAK
        form.confirmPassword = "other"
        form.updateEmailError()
        form.updatePasswordError()
        form.updateConfirmError(false)
        form.publishErrors()

        // The list keeps field order (e-mail, password, repetition), and the first error's message
        // becomes firstErrorRes.
        val errors = form.errors.value!!
        assertEquals(R.string.authentication_invalid_email_error_message, (errors[0] as GenericAuthError).messageRes)
        assertEquals(R.string.authentication_weak_password_error_message, (errors[1] as WeakPasswordError).messageRes)
        assertTrue(errors[2] is PasswordMismatchError)
        assertEquals(R.string.authentication_invalid_email_error_message, form.firstErrorRes.value)

        // an empty repetition is flagged only once its field has been left
        form.confirmPassword = ""
        form.confirmError = null
        // false means the field has not been left yet, so the empty repetition stays unflagged.
        form.updateConfirmError(false)
        assertEquals(null, form.confirmError)
        form.updateConfirmError(true)
        assertTrue(form.confirmError is ServerAuthError)
    }

    @Test
    fun signInErrorsKeepOneSlotPerField() {
        val form = LoginViewModel()
        form.emailField = form.emailField.copy(email = "someone@mail.example", password = "")
        form.updateEmailError()
        form.updatePasswordError()
        form.publishErrors()

        // There is one slot per field even for valid input: the valid e-mail leaves slot 0 null,
        // and the empty password fills slot 1.
        val errors = form.errors.value!!
        assertEquals(2, errors.size)
        assertEquals(null, errors[0])
        assertTrue(errors[1] is WeakPasswordError)
    }
}
