package signup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country
import com.renreria.nimbus.authentication.ui.signup.ProfileCreationFragment

/** Keeps the first name of the request; ProfileSecondFieldWatcher keeps the last name. */
open class ProfileFieldWatcher(
    private val fragment: ProfileCreationFragment,
    private val keep: (SignUpRequest, String) -> SignUpRequest =
        { request, name -> request.copy(firstName = name) }
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        with(fragment.viewModel) {
            request = keep(request, s.toString())
            validate()
        }
    }
}

class ProfileSecondFieldWatcher(fragment: ProfileCreationFragment) :
    ProfileFieldWatcher(fragment, { request, name -> request.copy(lastName = name) })

/** Flags an empty first name when the field loses focus; ProfileSecondFieldFocusListener, the last. */
open class ProfileFieldFocusListener(
    layout: TextInputLayout,
    private val fragment: ProfileCreationFragment,
    private val updateError: ProfileViewModel.() -> Unit = ProfileViewModel::updateFirstNameError
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.viewModel.updateError()
            fragment.viewModel.publishErrors()
        }
    }
}

class ProfileSecondFieldFocusListener(layout: TextInputLayout, fragment: ProfileCreationFragment) :
    ProfileFieldFocusListener(layout, fragment, ProfileViewModel::updateLastNameError)

/** The keyboard's Done on the last field registers, as the continue button does. */
class ProfileEditorActionListener(layout: TextInputLayout, private val fragment: ProfileCreationFragment) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE && fragment.binding.submitButton.isEnabled) {
            fragment.viewModel.register()
        }
        return false
    }
}

/** The country field's end icon asks for the countries. */
class CountryPickerClickListener(private val fragment: ProfileCreationFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.viewModel.fetchCountries()
    }
}

/** A tap on the country field asks for the countries. */
class CountryButtonClickListener(private val fragment: ProfileCreationFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.viewModel.fetchCountries()
    }
}

/** The continue button registers the account. */
class SignUpClickListener(private val fragment: ProfileCreationFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.viewModel.register()
    }
}

/** Shows the country picker with the countries that arrived; the pick comes back to the fragment. */
class CountriesEventObserver(private val fragment: ProfileCreationFragment) : Observer<ArrayList<Country>> {
    override fun onChanged(value: ArrayList<Country>) {
        val picker = CountryPickerDialogFragment()
        picker.arguments = bundleOf("countriesListArgs" to value)
        @Suppress("DEPRECATION")
        picker.setTargetFragment(fragment, 0)
        picker.show(fragment.parentFragmentManager, "countryPicker")
    }
}

/** Once the account is registered, goes on to the e-mail verification page. */
class ProfileRegisteredObserver(private val fragment: ProfileCreationFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.findNavController().navigate(R.id.action_profileCreation_to_emailVerification, Bundle())
        }
    }
}
