package app.net.callback

import kotlinx.coroutines.CompletableDeferred

class CancelCallOnFailure(val deferred: CompletableDeferred<*>, call: hd.r_2<*>) : (Throwable?) -> Unit {
    val call: hd.b_2<*> = call

    override fun invoke(ignoredReason: Throwable?) {
        // if the coroutine was cancelled then cancel the call as well
        if (deferred.isCancelled) {
            call.cancel()
        }
    }
}
