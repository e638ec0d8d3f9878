/*
 * Runs doWork and completes future with its result or any thrown Throwable.
 */
package app.worker

import androidx.work.CoroutineWorker

suspend fun CoroutineWorker.startWork() {
    try {
        val result = doWork()
        future.set(result)
    } catch (t: Throwable) {
        future.setException(t)
    }
}
