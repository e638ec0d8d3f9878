/*
 * Lets the user pick one country from a list passed in through the fragment arguments, narrowing
 * the list as they type. onCreate hands that list to CountrySearchViewModel, and onCreateView
 * binds the clear icon, recycler and search field. onViewCreated then sends every text change into
 * the view model's filter and applies each new filteredCountries list to the adapter as a diff. It
 * also shows the clear icon while hasFilter is true. A tapped country goes to the target
 * fragment's OnCountrySelectedListener and the dialog then dismisses itself. Country is a
 * parcelable code and name pair, so the list can travel inside a Bundle.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import countrypicker.CountryAdapter
import signup.CountrySearchViewModel
import com.renreria.bamboopapertab.R
import layouts.CountryPickerBinding

class CountryPickerDialogFragment : DialogFragment() {

    /**
     * The fragment set as this dialog's target must implement this, because the selection handler
     * casts targetFragment to it before calling.
     */
    interface OnCountrySelectedListener {
        fun onCountrySelected(country: Country)
    }

    lateinit var viewModel: CountrySearchViewModel
    lateinit var binding: CountryPickerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CountrySearchViewModel::class.java)
        // A missing argument Bundle or a missing "countriesListArgs" entry gives an empty list, so
        // the dialog opens with no rows instead of failing.
        viewModel.allCountries = arguments?.getParcelableArrayList<Country>("countriesListArgs") ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.renreria_id_dialog_country_picker, null, false)
        // missingId is moved forward before each lookup, so it always names the view being
        // checked; the order is clear icon, recycler, then search field, e.g. a layout that lacks
        // only the recycler throws naming signUpCountriesRecycler.
        var missingId = R.id.signUpCountriesClearIv
        val clearIcon: ImageView? = rootView.findViewById(R.id.signUpCountriesClearIv)
        if (clearIcon != null) {
            missingId = R.id.signUpCountriesRecycler
            val recycler: RecyclerView? = rootView.findViewById(R.id.signUpCountriesRecycler)
            if (recycler != null) {
                missingId = R.id.signUpCountriesSearchEt
                val searchText: EditText? = rootView.findViewById(R.id.signUpCountriesSearchEt)
                if (searchText != null) {
                    // The layout's root must be a LinearLayout for this cast to succeed.
                    val layout = rootView as LinearLayout
                    binding = CountryPickerBinding(layout, clearIcon, recycler, searchText)
                    return layout
                }
            }
        }
        // Reached only when one of the three lookups returned null.
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The country is reported to the target before dismiss(), so the listener receives it
        // while the dialog is still attached.
        val adapter = CountryAdapter {
            (targetFragment as OnCountrySelectedListener).onCountrySelected(it)
            dismiss()
        }
        binding.signUpCountriesRecycler.adapter = adapter
        // Observers use viewLifecycleOwner, so they stop when the dialog's view is destroyed
        // rather than when the fragment is.
        viewModel.filteredCountries.observe(viewLifecycleOwner, CountryListObserver(adapter))

        viewModel.hasFilter.observe(viewLifecycleOwner, Observer<Boolean> { hasActiveSearch ->
            binding.signUpCountriesClearIv.visibility = if (hasActiveSearch) View.VISIBLE else View.GONE
        })

        binding.signUpCountriesClearIv.setOnClickListener {
            // Clearing the text fires onTextChanged below, so the filter resets through the same
            // path as typing.
            binding.signUpCountriesSearchEt.setText(null)
        }

        binding.signUpCountriesSearchEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change sends the whole current text, not the edited range, so the filter
                // always matches what the field shows.
                viewModel.filter.setValue(s.toString())
            }
        })
    }

    // Replaces the adapter's countries and dispatches the computed diff.
    class CountryListObserver(
        val adapter: CountryAdapter
    ) : Observer<List<Country>> {

        /**
         * Both lists are copied before the diff is computed, because clear() below empties the
         * same list that serves as the old side; e.g. old [A, B] and new [B] yield a removal of A.
         */
        override fun onChanged(t: List<Country>) {
            val callback = CountryAdapter.CountryDiffCallback(
                adapter.countries.toList(),
                t.toList()
            )
            val result = DiffUtil.calculateDiff(callback)
            adapter.countries.clear()
            adapter.countries.addAll(t)
            // Dispatched after the backing list is replaced, so the adapter's notifications match
            // the data it now holds.
            result.dispatchUpdatesTo(adapter)
        }
    }


    /**
     * Immutable pair of a code and a display name; equality, hashing and parcelling all use both
     * fields.
     */
    class Country(
        val code: String,
        val name: String
    ) : Parcelable {

        companion object {

            @JvmField
            val CREATOR = CountryCreator()

            class CountryCreator : Parcelable.Creator<Country> {

                // Reads code and then name, the order writeToParcel writes them; a null string
                // read back becomes an empty string.
                override fun createFromParcel(source: Parcel) =
                        Country(source.readString() ?: "", source.readString() ?: "")

                override fun newArray(size: Int): Array<Country?> = arrayOfNulls(size)
            }
        }

        override fun toString(): String {
            return "Country(code=$code, name=$name)"
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(code)
            dest.writeString(name)
        }

        /**
         * Zero means the parcel holds no file descriptors.
         */
        override fun describeContents(): Int = 0

        /**
         * Two countries are equal only when both code and name match, e.g. the same code with a
         * different name is unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Country) return false

            if (code != other.code) return false
            if (name != other.name) return false

            return true
        }

        override fun hashCode(): Int {
            // Mixes both fields with the multiplier 31, so equal countries always produce equal
            // hashes.
            var result = code.hashCode()
            result = 31 * result + name.hashCode()
            return result
        }
    }
}
