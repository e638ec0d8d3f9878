/*
 * Handles the sign-up step that collects the first name, last name and country into the
 * SignUpRequest held by ProfileViewModel. onCreate creates the view model and, when the arguments
 * carry one, installs the incoming request. onCreateView binds the form's seven views, and
 * onViewCreated attaches observers for registration and country events plus watchers, focus,
 * editor and click listeners on the fields and submit button. A country picked in
 * CountryPickerDialogFragment returns through onCountrySelected, which writes the country and
 * language codes into the request and revalidates. updateState and showErrors override
 * AuthFragment hooks and turn loading, validity and errors into enabled flags and field errors.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.ViewModelProvider
import app.auth2.AuthFragment
import app.auth2.FieldErrors
import app.auth2.AuthError
import app.auth2.EmptyFieldError
import app.auth2.UnknownAuthError
import signup.CountryButtonClickListener
import signup.CountriesEventObserver
import signup.CountryPickerClickListener
import signup.ProfileEditorActionListener
import signup.ProfileFieldFocusListener
import signup.ProfileFieldWatcher
import signup.ProfileRegisteredObserver
import signup.ProfileSecondFieldFocusListener
import signup.ProfileSecondFieldWatcher
import signup.ProfileViewModel
import signup.SignUpClickListener
import app.ui.forms.ButtonInputFormBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import java.util.Locale

class ProfileCreationFragment : AuthFragment<ProfileViewModel>(), CountryPickerDialogFragment.OnCountrySelectedListener {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * In onViewCreated, firstInputLayout serves as the country field, secondInputLayout as first
     * name and thirdInputLayout as last name.
     */
    lateinit var binding: ButtonInputFormBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        // Without a "signUpRequest" argument the view model keeps whatever request it already
        // holds.
        arguments?.getParcelable<SignUpRequest>("signUpRequest")?.let {
            viewModel.request = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.renreria_id_fragment_profile_creation, null, false)
        // missingId always names the view being checked; the order is continue button, country
        // text and layout, first-name text and layout, then last-name text and layout.
        var missingId = R.id.signUpContinueBtn
        val continueButton: Button? = rootView.findViewById(R.id.signUpContinueBtn)
        if (continueButton != null) {
            missingId = R.id.signUpCountryEt
            val countryText: TextInputEditText? = rootView.findViewById(R.id.signUpCountryEt)
            if (countryText != null) {
                missingId = R.id.signUpCountryField
                val countryField: TextInputLayout? = rootView.findViewById(R.id.signUpCountryField)
                if (countryField != null) {
                    missingId = R.id.signUpFirstNameEt
                    val firstNameText: TextInputEditText? = rootView.findViewById(R.id.signUpFirstNameEt)
                    if (firstNameText != null) {
                        missingId = R.id.signUpFirstNameField
                        val firstNameField: TextInputLayout? = rootView.findViewById(R.id.signUpFirstNameField)
                        if (firstNameField != null) {
                            missingId = R.id.signUpLastNameEt
                            val lastNameText: TextInputEditText? = rootView.findViewById(R.id.signUpLastNameEt)
                            if (lastNameText != null) {
                                missingId = R.id.signUpLastNameField
                                val lastNameField: TextInputLayout? = rootView.findViewById(R.id.signUpLastNameField)
                                if (lastNameField != null) {
                                    // The layout's root must be a LinearLayout for this cast to
                                    // succeed.
                                    val layout = rootView as LinearLayout
                                    binding = ButtonInputFormBinding(
                                            layout,
                                            continueButton,
                                            countryText,
                                            countryField,
                                            firstNameText,
                                            firstNameField,
                                            lastNameText,
                                            lastNameField
                                    )
                                    return layout
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the seven lookups returned null.
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(viewModel) {
            // Both observers are tied to viewLifecycleOwner, so they are removed when this
            // fragment's view is destroyed.
            registered.observe(viewLifecycleOwner, ProfileRegisteredObserver(this@ProfileCreationFragment))
            countriesEvent.observe(viewLifecycleOwner, CountriesEventObserver(this@ProfileCreationFragment))
        }
        val firstNameField = binding.secondInputLayout
        FieldErrors.enable(firstNameField)
        firstNameField.editText?.addTextChangedListener(ProfileFieldWatcher(this))
        firstNameField.editText?.setOnFocusChangeListener(ProfileFieldFocusListener(firstNameField, this))

        val lastNameField = binding.thirdInputLayout
        FieldErrors.enable(lastNameField)
        lastNameField.editText?.addTextChangedListener(ProfileSecondFieldWatcher(this))
        lastNameField.editText?.setOnFocusChangeListener(ProfileSecondFieldFocusListener(lastNameField, this))
        // Only the last-name field receives an editor action listener, making it the field that
        // reacts to the keyboard action.
        lastNameField.editText?.setOnEditorActionListener(ProfileEditorActionListener(lastNameField, this))

        val countryField = binding.firstInputLayout
        FieldErrors.enable(countryField)
        // The end icon and the country text itself each get a separate listener, so the picker can
        // be reached by tapping either one.
        countryField.setEndIconOnClickListener(CountryPickerClickListener(this@ProfileCreationFragment))
        binding.firstInput.setOnClickListener(CountryButtonClickListener(this@ProfileCreationFragment))
        binding.submitButton.setOnClickListener(SignUpClickListener(this@ProfileCreationFragment))
    }

    override fun onCountrySelected(country: CountryPickerDialogFragment.Country) {
        binding.firstInput.setText(country.name)
        val countryCode = country.code
        val request = viewModel.request
        // Takes the first locale of the system configuration, not of the app's resources.
        val deviceLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!
        var langCode = deviceLocale.language
        // Chinese language codes carry the device region as well
        if (langCode == Locale.CHINESE.language) {
            // e.g. a device locale of zh_TW gives "zh-tw", while French stays plain "fr".
            langCode = langCode + "-" + deviceLocale.country.lowercase(Locale.US)
        }
        // copy keeps every other request field, and validate() runs afterwards so validity
        // reflects the new country and language codes.
        viewModel.request = request.copy(countryCode = countryCode, languageCode = langCode)
        viewModel.validate()
    }

    override val viewModelClass get() = ProfileViewModel::class.java

    override fun updateState(isLoading: Boolean, hasValidInput: Boolean) {
        // A registered value of null counts as not registered.
        val registered = viewModel.registered.value == true
        // e.g. not registered, not loading, invalid input: the button stays disabled while both
        // name fields stay editable; once registered, all three stay disabled; the country field
        // is never changed here.
        binding.submitButton.isEnabled = !registered && !isLoading && hasValidInput
        binding.secondInput.isEnabled = !registered && !isLoading
        binding.thirdInput.isEnabled = !registered && !isLoading
    }

    override fun showErrors(fieldErrors: List<AuthError>) {
        // First name shows an error when any EmptyFieldError is present and last name when any
        // UnknownAuthError is present; both calls run every time, so an empty list clears both.
        FieldErrors.show(binding.secondInputLayout, fieldErrors.any { it is EmptyFieldError })
        FieldErrors.show(binding.thirdInputLayout, fieldErrors.any { it is UnknownAuthError })
    }
}
