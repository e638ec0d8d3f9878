package app.account

import api.response.ApiSuccessResult
import app.auth.nimbus.TokenCallbackWrapper
import ka.c_2
import retrofit2.Response

class SignInResponseHandler<T>(private val client: InkspaceClient, private val callback: TokenCallbackWrapper) :
    c_2<Response<ApiSuccessResult>> {
    override fun accept(v: Response<ApiSuccessResult>) {
        // This uses the same parsing as sign-up, so both flows map errors identically.
        InkspaceClient.handleResponse(client, v, callback)
    }
}
