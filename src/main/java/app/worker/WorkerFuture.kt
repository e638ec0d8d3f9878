/*
 * Adapts a coroutine job to ListenableFuture by delegating every future method to an inner
 * SettableFuture. When the job ends, its completion handler settles that future, so listeners see
 * the job's outcome.
 */
package app.worker

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CompletableJob
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class WorkerFuture<R : Any>(private val job: CompletableJob) : ListenableFuture<R> {
    val future: SettableFuture<R> = SettableFuture.create()

    init {
        // Registered in init so the handler is attached before any caller can wait.
        job.invokeOnCompletion(CompletionCallback(this as WorkerFuture<Any>))
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        future.addListener(listener, executor)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = future.cancel(mayInterruptIfRunning)
    override fun isCancelled(): Boolean = future.isCancelled
    override fun isDone(): Boolean = future.isDone
    override fun get(): R = future.get()
    override fun get(timeout: Long, unit: TimeUnit): R = future.get(timeout, unit)
}
