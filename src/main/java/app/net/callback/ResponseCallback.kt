package app.net.callback

import kotlinx.coroutines.CompletableDeferred

class ResponseCallback(val deferred: CompletableDeferred<hd.z<Any>>) : hd.d_2<Any> {

    // completes with the response whatever its status; only a failed call completes exceptionally
    override fun a(call: hd.b_2<Any>, response: hd.z<Any>) {
        deferred.complete(response)
    }
    override fun b(call: hd.b_2<Any>, t: Throwable) {
        deferred.completeExceptionally(t)
    }
}
