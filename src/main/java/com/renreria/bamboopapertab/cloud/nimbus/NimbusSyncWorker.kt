/*
 * Runs one background cloud sync as a WorkManager coroutine job for the current user. It fetches
 * that user's sync manager and ends in a plain failure when there is none or the display density
 * has changed. Otherwise it runs the sync on the IO dispatcher. Unauthorized errors are retried a
 * few times before failing; any other exception fails at once, with an error code and message
 * packed into the output Data.
 */
package com.renreria.bamboopapertab.cloud.nimbus

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.cloud.nimbus.BadRequestException
import app.cloud.nimbus.InternalServerErrorException
import app.cloud.nimbus.NimbusCloudAuthentication
import app.cloud.nimbus.NoHostException
import app.cloud.nimbus.UnauthorizedException
import app.cloud.nimbus.UserStorageProvider
import app.device.DisplayUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NimbusSyncWorker(
    appContext: Context,
    params: WorkerParameters
) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val userStorageProvider = UserStorageProvider.getInstance(context)
        val userState = NimbusCloudAuthentication.getInstance(context).user
        // A missing sync manager fails without output data, so observers get no error code for
        // this case.
        val manager = userStorageProvider.getSyncManager(userState) ?: return Result.failure()

        // don't sync if display density changed
        if (DisplayUtils.checkDensityChanged(context)) return Result.failure()

        // Exceptions are caught inside the block, so its value becomes the worker's Result.
        return withContext(Dispatchers.IO) {
            try {
                manager.performSync()
                // Indicate whether the work finished successfully with the Result
                Result.success()

            } catch (e: UnauthorizedException) {
                // Retry a limited number of times before failing
                if (runAttemptCount < 3) {
                    // runAttemptCount is 0 on the first run, so runs 0, 1 and 2 retry and the
                    // fourth run fails with code 2401.
                    Result.retry()
                } else {
                    createFailureResult(e)
                }
            } catch (e: Exception) {
                createFailureResult(e)

            }
        }
    }

    /**
     * Maps the exception type to a numeric code, for example BadRequestException to 2400 and any
     * unlisted type to 3000.
     */
    private fun createFailureResult(e: Exception): Result {
        return Data.Builder().apply {
            put(
                "response.param.error",
                when (e) {
                    is NoHostException -> 1000
                    is UnauthorizedException -> 2401
                    is BadRequestException -> 2400
                    is InternalServerErrorException -> 2500
                    else -> 3000
                }
            )
            put("response.param.errorMessage", e.message)
        }.build().let { result -> Result.failure(result) }
    }
}
