/*
 * Builds the sign-in form with email and password inputs, an error label, a forgot-password label
 * and a submit button, and ties them to a LoginViewModel. onCreateView must run first, because it
 * assigns the lateinit binding that every other method reads. onViewCreated then wires the
 * listeners, the loginEnabled observer and any preset email. On submit, the login request runs on
 * the io scheduler and returns to the main thread, where one wrapped callback built on the view
 * model serves both the response and the error handler. updateState and showErrors translate view
 * model state and error types into which controls are enabled and which fields are flagged.
 */
package com.renreria.nimbus.authentication.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.account.SignInErrorHandler
import app.account.SignInResponseHandler
import app.auth.nimbus.NimbusAuthenticator
import app.auth.nimbus.TokenCallbackWrapper
import app.auth2.AuthError
import app.auth2.AuthFragment
import app.auth2.FieldErrors
import app.auth2.GenericAuthError
import app.auth2.InvalidCredentialsError
import app.auth2.WeakPasswordError
import app.colorpicker.UrlOpener
import app.ui.forms.TwoInputFormBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renreria.bamboopapertab.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import login.ApiCallbackAdapter
import login.EditorActionListener
import login.EmailFieldWatcher
import login.EmailFocusListener
import login.LoginSuccessObserver
import login.LoginViewModel
import login.PasswordFieldWatcher
import login.PasswordFocusListener

class LoginFormFragment : AuthFragment<LoginViewModel>() {

    override val viewModelClass = LoginViewModel::class.java
    override val errorView get() = binding.firstLabel

    lateinit var binding: TwoInputFormBinding

    /**
     * Does nothing while the button is disabled, so every trigger obeys the same enablement rule
     * that updateState sets; setLoading(true) runs before the request is subscribed.
     */
    fun submitLogin() {
        if (!binding.submitButton.isEnabled) return
        with(viewModel) {
            setLoading(true)
            val callback = ApiCallbackAdapter(this)
            val client = NimbusAuthenticator.tokenRepository
            val wrappedCallback = TokenCallbackWrapper(callback)
            // The request runs on the io scheduler and both handlers are called on the main
            // thread, so they can touch views; the two handlers share wrappedCallback.
            client.service.login(emailField, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SignInResponseHandler(client, wrappedCallback), SignInErrorHandler(wrappedCallback))
        }
    }

    /**
     * Worked example: when loginEnabled is true, all three controls are disabled. With it false,
     * non-empty data and a plausible form, the button and password input are enabled, but the
     * email input stays disabled when pending is true (a fixed preset email).
     */
    override fun updateState(isDataEmpty: Boolean, isFormPlausible: Boolean) {
        val isLoginSuccess = viewModel.loginEnabled.value == true
        binding.submitButton.isEnabled = !isLoginSuccess && !isDataEmpty && isFormPlausible
        binding.firstInput.isEnabled = !isLoginSuccess && !isDataEmpty && !viewModel.pending
        binding.secondInput.isEnabled = !isLoginSuccess && !isDataEmpty
    }

    /**
     * InvalidCredentialsError flags both layouts, GenericAuthError only the first and
     * WeakPasswordError only the second; an empty list passes false for both.
     */
    override fun showErrors(fieldErrors: List<AuthError>) {
        FieldErrors.show(
            binding.firstInputLayout,
            fieldErrors.any { it is GenericAuthError || it is InvalidCredentialsError }
        )
        FieldErrors.show(
            binding.secondInputLayout,
            fieldErrors.any { it is WeakPasswordError || it is InvalidCredentialsError }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.renreria_id_fragment_login_form, null, false)
        // Id of the view currently looked up, reported if it is missing.
        var missingId = R.id.signInEmailEt
        // Each required child is looked up in order, and missingId is advanced just before each
        // lookup, so the exception names the first view that is absent.
        val firstInput = view.findViewById<TextInputEditText>(R.id.signInEmailEt)
        if (firstInput != null) {
            missingId = R.id.signInEmailField
            val firstInputLayout = view.findViewById<TextInputLayout>(R.id.signInEmailField)
            if (firstInputLayout != null) {
                missingId = R.id.signInErrorTv
                val firstLabel = view.findViewById<TextView>(R.id.signInErrorTv)
                if (firstLabel != null) {
                    missingId = R.id.signInForgotPassTv
                    val secondLabel = view.findViewById<TextView>(R.id.signInForgotPassTv)
                    if (secondLabel != null) {
                        missingId = R.id.signInLoginBtn
                        val submitButton = view.findViewById<Button>(R.id.signInLoginBtn)
                        if (submitButton != null) {
                            missingId = R.id.signInPasswordEt
                            val secondInput = view.findViewById<TextInputEditText>(R.id.signInPasswordEt)
                            if (secondInput != null) {
                                missingId = R.id.signInPasswordField
                                val secondInputLayout = view.findViewById<TextInputLayout>(R.id.signInPasswordField)
                                if (secondInputLayout != null) {
                                    // This cast assumes the layout root is a LinearLayout; any
                                    // other root throws ClassCastException here.
                                    val root = view as LinearLayout
                                    binding = TwoInputFormBinding(
                                        root,
                                        firstInput,
                                        firstInputLayout,
                                        firstLabel,
                                        secondLabel,
                                        submitButton,
                                        secondInput,
                                        secondInputLayout
                                    )
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            submitButton.setOnClickListener { submitLogin() }
            val loginTextView = secondLabel
            // The forgot-password label is shown only when this form is nested in a LoginFragment;
            // otherwise it takes no space.
            loginTextView.visibility = if (parentFragment is LoginFragment) View.VISIBLE else View.GONE
            loginTextView.setOnClickListener {
                // The address comes from a format string resource filled with a base argument and
                // is opened through UrlOpener.
                val url = getString(R.string.forgot_password_url, "https://account.example/")
                UrlOpener.openUrl(this@LoginFormFragment, url)
            }
        }

        // Bound to the view lifecycle, so the observer stops receiving updates once this view is
        // destroyed.
        viewModel.loginEnabled.observe(viewLifecycleOwner, LoginSuccessObserver(this))

        with(binding.firstInputLayout) {
            // If a layout has no editText, the safe calls skip its listeners silently.
            editText?.addTextChangedListener(EmailFieldWatcher(this@LoginFormFragment))
            editText?.onFocusChangeListener = EmailFocusListener(this, this@LoginFormFragment)
        }
        with(binding.secondInputLayout) {
            editText?.addTextChangedListener(PasswordFieldWatcher(this@LoginFormFragment))
            editText?.onFocusChangeListener = PasswordFocusListener(this, this@LoginFormFragment)
            editText?.setOnEditorActionListener(EditorActionListener(this, this@LoginFormFragment))
        }

        // Without arguments, pending keeps its current value and no email is preset.
        arguments?.let {
            // updateState reads pending, so setting it here keeps the email input disabled on
            // every later state update.
            viewModel.pending = it.getBoolean("presetEmailFixed", false)
            it.getString("presetEmail")?.let { email ->
                binding.firstInput.setText(email)
            }
            // A fixed email also disables the layout itself and turns off its hint animation and
            // error display.
            if (viewModel.pending) {
                binding.firstInputLayout.apply {
                    isEnabled = false
                    isHintAnimationEnabled = false
                    isErrorEnabled = false
                }
            }
        }
    }
}
