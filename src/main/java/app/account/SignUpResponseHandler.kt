/*
 * Hands each sign-up response to InkspaceClient.handleResponse, which chooses between success and
 * a Server or EmptyResponse error.
 */
package app.account

import api.response.ApiSuccessResult
import app.auth.nimbus.TokenCallbackWrapper
import io.reactivex.functions.Consumer
import retrofit2.Response

class SignUpResponseHandler(private val client: InkspaceClient, private val callback: TokenCallbackWrapper) :
    Consumer<Response<ApiSuccessResult>> {
    override fun accept(v: Response<ApiSuccessResult>) {
        InkspaceClient.handleResponse(client, v, callback)
    }
}
