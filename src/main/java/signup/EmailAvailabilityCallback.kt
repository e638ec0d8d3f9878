/*
 * Takes the server's answer on whether an email is free and writes it into the SignUpViewModel.
 * True marks it AVAILABLE; false stores an email-taken error, publishes the errors and marks it
 * UNAVAILABLE. On failure the state falls back to UNCHECKED and the error goes to the view model.
 */
package signup

import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import app.auth2.GenericAuthError
import com.renreria.bamboopapertab.R
import signup.SignUpViewModel.AvailabilityState

class EmailAvailabilityCallback(
    val viewModel: SignUpViewModel
) : ApiCallback<Boolean> {
    /**
     * Fixed at true, so submitEnabled depends only on isSubmitDisabled and every failure reaches
     * handleError.
     */
    val reportErrors = true
    override fun onSuccess(response: Boolean) {
        if (response) {
            viewModel.emailAvailability.setValue(AvailabilityState.AVAILABLE)
        } else {
            viewModel.emailError = GenericAuthError(
                R.string.authentication_email_taken_message
            )
            viewModel.publishErrors()
            viewModel.emailAvailability.setValue(AvailabilityState.UNAVAILABLE)
        }
        // This runs after emailAvailability is set, so isSubmitDisabled reads the new state.
        viewModel.submitEnabled.setValue(reportErrors && !viewModel.isSubmitDisabled)
    }

    override fun onError(error: ApiError, response: ApiResponse?) {
        viewModel.emailAvailability.setValue(AvailabilityState.UNCHECKED)
        if (reportErrors) { viewModel.handleError(error) }
    }
}
