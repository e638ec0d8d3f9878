package app.net.callback

import kotlinx.coroutines.CompletableDeferred

class DeferredCallback(val deferred: CompletableDeferred<Any?>) : hd.d_2<Any> {

    override fun a(call: hd.b_2<Any>, response: hd.z<Any>) {
        if (response.a()) {
            deferred.complete(response.b!!)
        } else {
            deferred.completeExceptionally(hd.h(response))
        }
    }

    override fun b(call: hd.b_2<Any>, t: Throwable) {
        deferred.completeExceptionally(t)
    }
}
