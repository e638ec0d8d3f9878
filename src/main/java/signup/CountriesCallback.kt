package signup

import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import api.response.CountriesResponse

/**
 * Hands the countries of users/nomenclature to the profile step, or shows the error.
 */
class CountriesCallback(private val viewModel: ProfileViewModel) : ApiCallback<CountriesResponse> {
    override fun onSuccess(result: CountriesResponse) {
        viewModel.setLoading(false)
        viewModel.countriesEvent.value = ArrayList(result.countries)
    }

    override fun onError(error: ApiError, response: ApiResponse?) {
        viewModel.setLoading(false)
        viewModel.handleError(error)
    }
}
