/*
 * Writes download-sync broadcasts into a shared StateFlow as Result values. A start broadcast sets
 * STARTED, a document update sets COMPLETED, and a failure broadcast sets a failed Result holding
 * the sent CloudError. The flow keeps only its latest value, so each broadcast replaces the
 * previous state.
 */
package migration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renreria.zushi.api.CloudError
import kotlinx.coroutines.flow.MutableStateFlow

class SyncStatusReceiver(private val stateFlow: MutableStateFlow<Result<SyncState>>) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action leaves the flow unchanged.
        when (intent.action) {
            "renreria.zushi.intent.action.DOWNLOAD_SYNC_STARTED" -> {
                stateFlow.value = Result.success(SyncState.STARTED)
            }
            "renreria.zushi.intent.action.DOWNLOAD_SYNC_FAILED" -> {
                var error = intent.getParcelableExtra<CloudError>("ERROR_CODE")
                // A missing ERROR_CODE still yields a failure, using UNEXPECTED_ERROR.
                if (error  == null) {
                    error = CloudError.UNEXPECTED_ERROR
                    error.fillInStackTrace()
                }

                stateFlow.value = Result.failure(error)
            }
            "renreria.zushi.intent.action.DOCUMENT_UPDATED" -> {
                stateFlow.value = Result.success(SyncState.COMPLETED)
            }
        }
    }
}
