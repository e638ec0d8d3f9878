package api.response

import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country

/**
 * Body of users/nomenclature: the countries an account can be registered in.
 */
data class CountriesResponse(val countries: List<Country> = emptyList())
