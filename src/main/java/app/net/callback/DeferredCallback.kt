/*
 * Turns a Retrofit callback into a CompletableDeferred result: a successful response completes
 * with its body, which may be null, any other status fails with HttpException, and a transport
 * failure fails with its throwable.
 */
package app.net.callback

import kotlinx.coroutines.CompletableDeferred

class DeferredCallback(val deferred: CompletableDeferred<Any?>) : retrofit2.Callback<Any> {

    override fun onResponse(call: retrofit2.Call<Any>, response: retrofit2.Response<Any>) {
        if (response.isSuccessful) {
            deferred.complete(response.body())
        } else {
            deferred.completeExceptionally(retrofit2.HttpException(response))
        }
    }

    override fun onFailure(call: retrofit2.Call<Any>, t: Throwable) {
        deferred.completeExceptionally(t)
    }
}
