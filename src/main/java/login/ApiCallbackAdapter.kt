/*
 * Maps login API outcomes onto LoginViewModel state: a 401 adds an invalid-credentials error,
 * other failures go to handleError, success enables login, and loading always ends.
 */
package login

import app.auth2.AuthError
import app.auth2.InvalidCredentialsError
import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import api.response.ApiSuccessResult
import java.net.HttpURLConnection

internal class ApiCallbackAdapter constructor(private val viewModel: LoginViewModel) : ApiCallback<ApiSuccessResult> {

    override fun onError(error: ApiError, response: ApiResponse?) {
        if (response != null) {
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Invalid username or password
                viewModel.errors.value = mutableListOf<AuthError?>().apply {
                    // Copies the current errors into a new list before appending, so earlier
                    // errors stay and observers get a fresh list.
                    viewModel.errors.value?.let { addAll(it) }
                    add(InvalidCredentialsError())
                }
            } else {
                viewModel.handleError(error)
            }
        } else {
            viewModel.handleError(error)
        }
        // Runs after every error branch, so the loading state clears whichever path was taken.
        viewModel.setLoading(false)
    }

    override fun onSuccess(result: ApiSuccessResult) {
        viewModel.loginEnabled.value = true
        viewModel.setLoading(false)
    }
}
