package signup

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import app.password.PasswordStrength
import com.google.android.material.textfield.TextInputLayout
import com.renreria.nimbus.authentication.ui.signup.SignUpFragment
import signup.SignUpViewModel.AvailabilityState

/** Minimum length of a strong password, as the strength hint tells. */
const val STRONG_PASSWORD_LENGTH = 9

/** Keeps the e-mail of the request; a changed e-mail has to be checked again. */
class EmailFieldSetup(private val layout: TextInputLayout, private val fragment: SignUpFragment) : Runnable {
    override fun run() {
        layout.editText?.doOnTextChanged { text, _, _, _ ->
            with(fragment.viewModel) {
                signUpRequest = signUpRequest.copy(email = text.toString())
                emailAvailability.value = AvailabilityState.UNCHECKED
                updateEmailError()
                updateSubmitState()
            }
        }
    }
}

/** Keeps the password of the request and rates its strength. */
class PasswordFieldSetup(private val layout: TextInputLayout, private val fragment: SignUpFragment) : Runnable {
    override fun run() {
        layout.editText?.doOnTextChanged { text, _, _, _ ->
            with(fragment.viewModel) {
                val password = text.toString()
                signUpRequest = signUpRequest.copy(password = password)
                passwordStrength.value = when {
                    password.isEmpty() -> PasswordStrength.NONE
                    password.length >= STRONG_PASSWORD_LENGTH &&
                        PasswordStrength.characterPatterns.all { it.containsMatchIn(password) } -> PasswordStrength.STRONG
                    else -> PasswordStrength.WEAK
                }
                updateSubmitState()
            }
        }
    }
}

/** Keeps the repeated password. */
class UsernameFieldSetup(private val layout: TextInputLayout, private val fragment: SignUpFragment) : Runnable {
    override fun run() {
        layout.editText?.doOnTextChanged { text, _, _, _ ->
            with(fragment.viewModel) {
                confirmPassword = text.toString()
                updateConfirmError(false)
                updateSubmitState()
            }
        }
    }
}

/** Checks the e-mail when the field loses focus. */
class EmailFocusListener(layout: TextInputLayout, private val fragment: SignUpFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.viewModel.updateEmailError()
            fragment.viewModel.publishErrors()
        }
    }
}

/** Checks the password when the field loses focus. */
class PasswordFocusListener(layout: TextInputLayout, private val fragment: SignUpFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.viewModel.updatePasswordError()
            fragment.viewModel.publishErrors()
        }
    }
}

/** Checks the repeated password when the field loses focus, an empty one included. */
class UsernameFocusListener(layout: TextInputLayout, private val fragment: SignUpFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.viewModel.updateConfirmError(true)
            fragment.viewModel.publishErrors()
        }
    }
}

/** The keyboard's Done on the last field shows its errors and continues as the button does. */
class SubmitEditorActionListener(layout: TextInputLayout, private val fragment: SignUpFragment) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.viewModel.updateConfirmError(true)
            fragment.viewModel.publishErrors()
            SignUpFragment.onContinueClicked(fragment)
        }
        return false
    }
}

/** Shows the password's strength in its colour, hidden while the password is empty. */
class PasswordStrengthObserver(private val fragment: SignUpFragment) : Observer<PasswordStrength> {
    override fun onChanged(value: PasswordStrength) {
        if (value == PasswordStrength.NONE) {
            SignUpFragment.setPasswordStrengthVisibility(fragment, View.GONE)
            return
        }
        SignUpFragment.setPasswordStrengthVisibility(fragment, View.VISIBLE)
        fragment.binding.fifthLabel.setText(value.messageResId)
        fragment.binding.fifthLabel.setTextColor(ContextCompat.getColor(fragment.requireContext(), value.colorResId))
    }
}

/** Once the e-mail is found available with a valid form, goes on to the terms. */
class NavigateObserver(private val fragment: SignUpFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            SignUpFragment.onContinueClicked(fragment)
        }
    }
}
