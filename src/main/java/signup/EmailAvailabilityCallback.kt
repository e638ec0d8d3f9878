package signup

import auth2.GenericAuthError
import callbacks.ApiCallback
import com.renreria.bamboopapertab.R
import errors.ApiError
import responses.ApiResponse
import signup.SignUpViewModel.AvailabilityState

class EmailAvailabilityCallback(
    val viewModel: SignUpViewModel
) : ApiCallback<Boolean> {
    val reportErrors = true
    override fun onSuccess(response: Boolean) {
        if (response) {
            viewModel.emailAvailability.l(AvailabilityState.AVAILABLE)
        } else {
            // A taken address replaces any format error and is published before the state changes.
            viewModel.emailError = GenericAuthError(
                R.string.authentication_email_taken_message
            )
            viewModel.publishErrors()
            viewModel.emailAvailability.l(AvailabilityState.UNAVAILABLE)
        }
        // This runs after the availability update, so isSubmitDisabled sees the new state.
        viewModel.submitEnabled.l(reportErrors && !viewModel.isSubmitDisabled)
    }

    override fun onError(error: ApiError, response: ApiResponse?) {
        // A failed check goes back to UNCHECKED, which keeps submit disabled.
        viewModel.emailAvailability.l(AvailabilityState.UNCHECKED)
        if (reportErrors) { viewModel.handleError(error) }
    }
}
