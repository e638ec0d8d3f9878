package app.net.callback

import kotlinx.coroutines.CompletableDeferred

class CancelCallOnFailure(val deferred: CompletableDeferred<*>, call: retrofit2.Call<*>) : (Throwable?) -> Unit {
    val call: retrofit2.Call<*> = call

    override fun invoke(ignoredReason: Throwable?) {
        // if the coroutine was cancelled then cancel the call as well
        if (deferred.isCancelled) {
            call.cancel()
        }
    }
}
