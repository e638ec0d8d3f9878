package app.account

import api.response.ApiSuccessResult
import app.auth.nimbus.TokenCallbackWrapper
import ka.c_2
import retrofit2.Response

class SignUpResponseHandler<T>(private val client: InkspaceClient, private val callback: TokenCallbackWrapper) :
    c_2<Response<ApiSuccessResult>> {
    override fun accept(v: Response<ApiSuccessResult>) {
        // This is the same handling as sign-in; the error mapping lives in
        // InkspaceClient.handleResponse.
        InkspaceClient.handleResponse(client, v, callback)
    }
}
