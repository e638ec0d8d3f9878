/*
 * Suspends until the sync's upload state is final, discards leftover uploads after errors, and
 * rethrows a failure.
 */
package migration

import com.renreria.zushi.UploadSyncManager
import com.renreria.zushi.dao.MiscDao
import kotlinx.coroutines.flow.first

class UploadLocalChangesCoroutine(
    private val sync: ZushiMigrationSync
) {

    suspend fun run(): Boolean {
        // wait until the upload has failed or finished
        val state = sync.uploadState.first {
            it.isFailure
                    || (it.getOrNull() == SyncState.COMPLETED || it.getOrNull() == SyncState.COMPLETED_WITH_ERRORS)
        }

        // Only COMPLETED_WITH_ERRORS clears the queue; a plain COMPLETED or a failure keeps it.
        if (state.getOrNull() == SyncState.COMPLETED_WITH_ERRORS) {
            UploadSyncManager.getInstance(sync.appContext).clearUploadQueue()
            MiscDao.getInstance().deletePendingRequests()
        }

        // A failed state throws here, so true means success.
        state.exceptionOrNull()?.let { throw it }

        return true
    }
}
