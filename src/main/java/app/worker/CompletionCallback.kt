/*
 * Mirrors a finished job onto its WorkerFuture. Normal completion requires the future to be
 * already done, cancellation cancels it, and a failure sets the underlying cause.
 */
package app.worker

import java.util.concurrent.CancellationException

class CompletionCallback(private val deferred: WorkerFuture<Any>) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        when {
            cause == null -> require(deferred.future.isDone)
            cause is CancellationException -> deferred.future.cancel(true)
            else -> deferred.future.setException(cause.cause ?: cause)
        }
    }
}
