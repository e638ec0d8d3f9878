/*
 * Resolves a sync conflict for one book as a WorkManager coroutine job. The book id and the
 * strategy name come from the input data, and the strategy is turned into its 1-based
 * ConflictStrategy ordinal. resolveConflict then runs on the IO dispatcher. The result echoes the
 * book id, except on the earliest failures.
 */
package com.renreria.bamboopapertab.cloud.nimbus

import android.content.Context
import android.support.v4.media.ResourceParser
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.cloud.nimbus.ConflictStrategy
import app.cloud.nimbus.NimbusCloudService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NimbusConflictResolutionWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Falls back to -1 when the key is missing or holds anything other than a Long. doWork treats
     * -1 as an invalid book.
     */
    private val bookId = params.inputData.keyValueMap["request.param.bookId"].let {
        if (it is Long) return@let it
        -1L
    }

    /**
     * A valid name maps to ordinal + 1, so the first constant becomes 1, and a missing or
     * non-string value becomes 0. A string that names no constant makes valueOf throw while the
     * worker is built.
     */
    private val resolutionStrategy = params.inputData.keyValueMap["request.param.resolutionStrategy"].let {
        val value = if (it is String) it else null
        value.takeIf { it != null }
    }?.let { ConflictStrategy.valueOf(it).ordinal + 1 } ?: 0


    override suspend fun doWork(): Result {
        // Fails without output data, unlike the later failures that return the book id.
        val canceledResult = {
            Result.failure()
        }

        val nimbusSyncManager =
            (ResourceParser.cloudService(applicationContext) as? NimbusCloudService)?.userSession
                ?: return canceledResult()

        if (bookId == -1L) return canceledResult()

        // Only the keep-local, keep-server and keep-both strategies are accepted
        when (resolutionStrategy) {
            1,
            2,
            3 -> {}
            else -> return Result.failure(buildResponseData())
        }

        // Any exception from resolveConflict becomes a failure rather than a retry.
        return withContext(Dispatchers.IO) {
            try {
                nimbusSyncManager.resolveConflict(bookId, resolutionStrategy)
                Result.success(buildResponseData())
            } catch (ex: Exception) {
                Result.failure(buildResponseData())
            }
        }
    }

    private fun buildResponseData(): Data = Data.Builder()
        .putLong("response.param.bookId", bookId)
        .build()
}
