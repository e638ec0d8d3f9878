/*
 * Builds the sign-up form and wires it to the inherited viewModel. onCreateView inflates the
 * layout, checks that every required view exists and packs them into a ScrollFormBinding.
 * onViewCreated then attaches field setup runnables, focus listeners, LiveData observers and click
 * handlers to that binding. updateState and showErrors override AuthFragment members to set
 * enabled state and per-field error display. The @JvmStatic companion helpers take the fragment as
 * an argument: onContinueClicked either starts an e-mail availability request or passes the
 * sign-up request to the terms screen. binding must be assigned in onCreateView before any other
 * member reads it.
 */
package com.renreria.nimbus.authentication.ui.signup

import app.account.EmailAvailabilityHandler
import app.account.EmailErrorHandler
import app.auth2.AuthError
import app.auth2.AuthFragment
import app.auth2.FieldErrors
import app.auth2.GenericAuthError
import app.auth2.PasswordMismatchError
import app.auth2.ServerAuthError
import app.auth2.WeakPasswordError
import app.ui.forms.ScrollFormBinding
import app.password.LinkAction
import app.auth.nimbus.NimbusAuthenticator
import api.request.EmailAvailabilityRequest
import signup.EmailAvailabilityCallback
import signup.EmailFieldSetup
import signup.EmailFocusListener
import signup.NavigateObserver
import signup.NavigateToLoginAction
import signup.PasswordFieldSetup
import signup.PasswordFocusListener
import signup.PasswordStrengthObserver
import signup.SignUpClickListener2
import signup.SignUpViewModel
import signup.SignUpViewModel.AvailabilityState
import signup.SubmitEditorActionListener
import signup.UsernameFieldSetup
import signup.UsernameFocusListener
import tooltip.TooltipUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView

/**
 * A simple [Fragment] that uses [SignUpViewModel]
 */
class SignUpFragment() : AuthFragment<SignUpViewModel>() {

    /**
     * Reads the lateinit binding, so it is only usable once onCreateView has run.
     */
    override val errorView get() = binding.firstLabel
    override val viewModelClass get() = SignUpViewModel::class.java

    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ScrollFormBinding

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // With a null parent, the root's layout_* attributes are not applied against the
        // container, which is never used here.
        val view = inflater.inflate(R.layout.renreria_id_fragment_sign_up, null, false)
        // Each required view is looked up in turn; the first one missing is reported below
        var missingId = R.id.signUpContinueBtn
        val submitButton = view.findViewById<Button>(R.id.signUpContinueBtn)
        if (submitButton != null) {
            missingId = R.id.signUpEmailEt
            val emailInput = view.findViewById<TextInputEditText>(R.id.signUpEmailEt)
            if (emailInput != null) {
                missingId = R.id.signUpEmailField
                val emailLayout = view.findViewById<TextInputLayout>(R.id.signUpEmailField)
                if (emailLayout != null) {
                    missingId = R.id.signUpErrorTv
                    val errorLabel = view.findViewById<TextView>(R.id.signUpErrorTv)
                    if (errorLabel != null) {
                        missingId = R.id.signUpHaveAccountTv
                        val haveAccountLabel = view.findViewById<TextView>(R.id.signUpHaveAccountTv)
                        if (haveAccountLabel != null) {
                            missingId = R.id.signUpHeaderLayout
                            // The header is only checked for presence; it is not kept in the
                            // binding.
                            if (view.findViewById<RenreriaIdHeaderView>(R.id.signUpHeaderLayout) != null) {
                                missingId = R.id.signUpPasswordEt
                                val passwordInput = view.findViewById<TextInputEditText>(R.id.signUpPasswordEt)
                                if (passwordInput != null) {
                                    missingId = R.id.signUpPasswordField
                                    val passwordLayout = view.findViewById<TextInputLayout>(R.id.signUpPasswordField)
                                    if (passwordLayout != null) {
                                        missingId = R.id.signUpPasswordStrengthHint
                                        val strengthHint = view.findViewById<TextView>(R.id.signUpPasswordStrengthHint)
                                        if (strengthHint != null) {
                                            missingId = R.id.signUpPasswordStrengthLabel
                                            val strengthLabel = view.findViewById<TextView>(R.id.signUpPasswordStrengthLabel)
                                            if (strengthLabel != null) {
                                                missingId = R.id.signUpPasswordStrengthTv
                                                val strengthValue = view.findViewById<TextView>(R.id.signUpPasswordStrengthTv)
                                                if (strengthValue != null) {
                                                    missingId = R.id.signUpRepeatPasswordEt
                                                    val repeatInput = view.findViewById<TextInputEditText>(R.id.signUpRepeatPasswordEt)
                                                    if (repeatInput != null) {
                                                        missingId = R.id.signUpRepeatPasswordField
                                                        val repeatLayout = view.findViewById<TextInputLayout>(R.id.signUpRepeatPasswordField)
                                                        if (repeatLayout != null) {
                                                            // Throws ClassCastException if the layout's root is
                                                            // not a ScrollView.
                                                            val root = view as ScrollView
                                                            binding = ScrollFormBinding(root, submitButton, emailInput, emailLayout,
                                                                    errorLabel, haveAccountLabel, passwordInput, passwordLayout,
                                                                    strengthHint, strengthLabel, strengthValue, repeatInput, repeatLayout)
                                                            return root
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; missingId was set just before that lookup, so
        // the message names the first view that is absent.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of the three input layouts gets the same treatment: FieldErrors is enabled, a setup
        // runnable is queued with post so it runs after the current frame, and a focus listener
        // goes on its EditText.
        binding.firstInputLayout.apply {
            FieldErrors.enable(this)
            post(EmailFieldSetup(this, this@SignUpFragment))
            editText?.onFocusChangeListener = EmailFocusListener(this, this@SignUpFragment)
        }

        binding.secondInputLayout.apply {
            FieldErrors.enable(this)
            post(PasswordFieldSetup(this, this@SignUpFragment))
            editText?.onFocusChangeListener = PasswordFocusListener(this, this@SignUpFragment)
        }

        binding.thirdInputLayout.apply {
            FieldErrors.enable(this)
            post(UsernameFieldSetup(this, this@SignUpFragment))
            editText?.onFocusChangeListener = UsernameFocusListener(this, this@SignUpFragment)
            // Only the third field gets an editor-action listener, so the keyboard action is
            // handled only from the last input.
            editText?.setOnEditorActionListener(SubmitEditorActionListener(this, this@SignUpFragment))
        }

        // viewLifecycleOwner detaches these observers when the view is destroyed, so a re-created
        // view does not stack duplicates.
        viewModel.passwordStrength.observe(viewLifecycleOwner, PasswordStrengthObserver(this))
        viewModel.submitEnabled.observe(viewLifecycleOwner, NavigateObserver(this))

        binding.submitButton.setOnClickListener(SignUpClickListener2(this))

        // Renders the "have account" text with the sign-in label as a clickable link that runs
        // NavigateToLoginAction.
        TooltipUtils.setClickableText(binding.secondLabel, getString(R.string.authentication_have_account_label),
                LinkAction(getString(R.string.authentication_sign_in_label),
                        NavigateToLoginAction(this)))

        // The literal 9 fills the format placeholder in the string resource.
        binding.thirdLabel.text = getString(R.string.authentication_password_strength_info_label).format(9)
    }

    override fun updateState(loading: Boolean, valid: Boolean) {
        // A null LiveData value counts as false. Example: loading=false, valid=true,
        // submitEnabled=false enables the button; if submitEnabled becomes true, the button and
        // all three inputs are disabled.
        val submitEnabled = viewModel.submitEnabled.value ?: false
        binding.submitButton.isEnabled = !submitEnabled && !loading && valid
        // The inputs ignore valid, so invalid text can still be edited; only loading or
        // submitEnabled locks them.
        binding.firstInput.isEnabled = !submitEnabled && !loading
        binding.secondInput.isEnabled = !submitEnabled && !loading
        binding.thirdInput.isEnabled = !submitEnabled && !loading
    }

    override fun showErrors(fieldErrors: List<AuthError>) {

        // Each flag is true if any matching error is in the list; an empty list clears the error
        // state on all three layouts.
        val emailGenericError = fieldErrors.find { it is GenericAuthError } != null
        FieldErrors.show(binding.firstInputLayout, emailGenericError)

        // PasswordMismatchError matches this check and the one below, so a mismatch flags both the
        // second and third layouts.
        val passwordGenericError = fieldErrors.find { it is WeakPasswordError || it is PasswordMismatchError } != null
        FieldErrors.show(binding.secondInputLayout, passwordGenericError)

        val repeatPasswordGenericError = fieldErrors.find { it is ServerAuthError || it is PasswordMismatchError } != null
        FieldErrors.show(binding.thirdInputLayout, repeatPasswordGenericError)
    }

    companion object {
        /**
         * Exposes the inherited viewModel to callers that only hold the fragment.
         */
        @JvmStatic
        fun viewModelOf(f: SignUpFragment): SignUpViewModel = f.viewModel

        /** Checks the e-mail's availability first; otherwise moves on to the terms screen. */
        @JvmStatic
        fun onContinueClicked(f: SignUpFragment) {
            // A tap on a disabled button does nothing.
            if (!f.binding.submitButton.isEnabled) return
            // While submit is disabled, a tap only starts the availability check, and only for a
            // valid e-mail whose state is still UNCHECKED.
            if (f.viewModel.isSubmitDisabled) {
                if (f.viewModel.isEmailValid && f.viewModel.emailAvailability.value == AvailabilityState.UNCHECKED) {
                    // Setting LOADING before the request moves the state off UNCHECKED, so further
                    // taps do not start another request while one is pending.
                    f.viewModel.emailAvailability.setValue(AvailabilityState.LOADING)
                    val email = f.viewModel.signUpRequest.email
                    val callback = EmailAvailabilityCallback(f.viewModel)
                    // The request runs on the io scheduler; success and error are delivered on the
                    // main thread, both to the same callback.
                    NimbusAuthenticator.tokenRepository.service.checkEmail(EmailAvailabilityRequest(email))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(EmailAvailabilityHandler(callback), EmailErrorHandler(callback))
                }
                // Returns whether or not a request was started; navigation happens only once
                // isSubmitDisabled is false.
                return
            }
            val nav = f.findNavController()
            val args = Bundle()
            // The key "signUpRequest" must match the one TermsAndConditionsFragment reads from its
            // arguments.
            args.putParcelable("signUpRequest", f.viewModel.signUpRequest)
            nav.navigate(R.id.action_signUp_to_termsAndConditions, args)
        }

        @JvmStatic
        fun setPasswordStrengthVisibility(f: SignUpFragment, value: Int) {
            // value is a View visibility constant, applied to both labels together.
            f.binding.fourthLabel.visibility = value
            f.binding.fifthLabel.visibility = value
        }
    }

}
