package app.net.callback

import kotlinx.coroutines.CompletableDeferred

class ResponseCallback(val deferred: CompletableDeferred<retrofit2.Response<Any>>) : retrofit2.Callback<Any> {

    // completes with the response whatever its status; only a failed call completes exceptionally
    override fun onResponse(call: retrofit2.Call<Any>, response: retrofit2.Response<Any>) {
        deferred.complete(response)
    }
    override fun onFailure(call: retrofit2.Call<Any>, t: Throwable) {
        deferred.completeExceptionally(t)
    }
}
