/*
 * Keeps the full country list and the search text; each new filter value reruns the match over
 * allCountries, but assigning a new list alone emits nothing.
 */
package signup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country

/**
 * Narrows the country list to the names that contain the search text.
 */
class CountrySearchViewModel : ViewModel() {
    var allCountries: List<Country> = emptyList()

    val filter = MutableLiveData("")

    /**
     * The query is trimmed, so " fr" matches "France", and an empty query matches every name.
     */
    val filteredCountries: LiveData<List<Country>> = filter.map { query ->
        allCountries.filter { it.name.contains(query.trim(), ignoreCase = true) }
    }

    val hasFilter: LiveData<Boolean> = filter.map { it.isNotEmpty() }
}
