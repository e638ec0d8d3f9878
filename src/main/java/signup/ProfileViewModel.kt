/*
 * Holds the sign-up request that the profile fields edit, checks that its three fields are filled,
 * and sends it to the account server. Server calls run on the io scheduler and report on the main
 * thread, where the callbacks clear loading and then post the result or hand the error to
 * handleError.
 */
package signup

import androidx.lifecycle.MutableLiveData
import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import api.response.ApiSuccessResult
import app.account.CountriesErrorHandler
import app.account.CountriesHandler
import app.account.SignUpErrorHandler
import app.account.SignUpResponseHandler
import app.auth.nimbus.NimbusAuthenticator
import app.auth.nimbus.TokenCallbackWrapper
import app.auth2.AuthError
import app.auth2.AuthViewModel
import app.auth2.EmptyFieldError
import app.auth2.UnknownAuthError
import auth2.SingleEventLiveData
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Last step of sign-up: first name, last name and country complete the request, which is then
 * registered on the account server.
 */
class ProfileViewModel : AuthViewModel() {
    /**
     * The field watchers replace it whole through copy, and register sends whatever it holds at
     * that moment.
     */
    var request = SignUpRequest()

    /** True once the account is registered and its tokens are stored. */
    val registered = MutableLiveData<Boolean>()

    /** The countries to pick from, each time they arrive from the server. */
    val countriesEvent = SingleEventLiveData<ArrayList<Country>>()

    /**
     * Each field's focus listener recomputes only its own entry, and publishErrors then posts both
     * entries together.
     */
    var firstNameError: AuthError? = null
    var lastNameError: AuthError? = null

    fun validate() {
        // Blank counts as empty, so a name of only spaces keeps the input invalid.
        hasValidInput.value = request.firstName.isNotBlank() && request.lastName.isNotBlank() &&
            request.countryCode.isNotBlank()
    }

    fun updateFirstNameError() {
        firstNameError = if (request.firstName.isBlank()) EmptyFieldError() else null
    }

    fun updateLastNameError() {
        lastNameError = if (request.lastName.isBlank()) UnknownAuthError() else null
    }

    fun publishErrors() {
        // listOfNotNull drops cleared errors, so with both names filled the list is empty.
        errors.value = listOfNotNull(firstNameError, lastNameError)
    }

    fun fetchCountries() {
        setLoading(true)
        // On success the callback posts a copy of the country list to countriesEvent; otherwise it
        // passes the error to handleError.
        val callback = CountriesCallback(this)
        NimbusAuthenticator.tokenRepository.service.fetchNomenclature()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CountriesHandler(callback), CountriesErrorHandler(callback))
    }

    fun register() {
        setLoading(true)
        val client = NimbusAuthenticator.tokenRepository
        // Both outcomes clear loading; success sets registered to true, which
        // ProfileRegisteredObserver turns into navigation to e-mail verification.
        val callback = TokenCallbackWrapper(object : ApiCallback<ApiSuccessResult> {
            override fun onSuccess(result: ApiSuccessResult) {
                setLoading(false)
                registered.value = true
            }

            override fun onError(error: ApiError, response: ApiResponse?) {
                setLoading(false)
                handleError(error)
            }
        })
        client.service.register(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SignUpResponseHandler(client, callback), SignUpErrorHandler(callback))
    }
}
