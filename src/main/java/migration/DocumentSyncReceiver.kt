/*
 * Handles document sync broadcasts: upload results and delete or restore events all end in
 * syncDocuments, which decides whether synchronization has settled and, only when forced,
 * publishes the outcome to the shared state flow. Some upload error codes publish a failure first,
 * and code 67 sets a stored quota flag. The check gates on outstanding work, initializes the sync
 * database, then tallies synced documents by status.
 */
package migration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Parcelable
import com.renreria.zushi.InkSpaceFileManager.SyncStatus
import com.renreria.zushi.api.CloudError
import com.renreria.zushi.dao.DocumentDao
import com.renreria.zushi.dao.MiscDao
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper
import kotlinx.coroutines.flow.MutableStateFlow
import util.Pair2

/**
 * A [android.content.BroadcastReceiver] which handles document sync broadcasts.
 *
 * The overall progress of synchronization is published to the provided [MutableStateFlow]
 * for further processing on the application layer. Upload errors with certain error codes
 * are published as failures wrapping the [CloudError].
 */
internal class DocumentSyncReceiver(
    private val stateFlow: MutableStateFlow<Result<SyncState>>,
    private val userId: String?,
    private val prefs: SharedPreferences
) : BroadcastReceiver() {

    init {
        // Reads the quota flag once; the result is not used here.
        prefs.getBoolean("sync.quota.exceeded", false)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Yields -1 when the extra is absent, and that value is still passed on as the local id.
        val documentId = intent.getIntExtra("DOCUMENT_ID", -1)
        when (intent.action) {
            "renreria.zushi.intent.action.DOCUMENT_UPLOADED" -> {
                // A null error matches no code, so this only runs a forced, non-indefinite check.
                onUploadError(context, documentId, null)
            }
            "renreria.zushi.intent.action.DOCUMENT_UPLOAD_STARTED" -> {
            }
            "renreria.zushi.intent.action.DOCUMENT_UPLOAD_ERROR" -> {
                // An extra that is not a CloudError becomes null and is handled like a successful
                // upload.
                val error = @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>("ERROR_CODE") as? CloudError
                onUploadError(context, documentId, error)
            }
            "renreria.zushi.intent.action.DOCUMENT_DELETED", "renreria.zushi.intent.action.DOCUMENT_RESTORED" -> {
                // Not forced, so nothing is published, and an initDB failure propagates out of
                // onReceive.
                syncDocuments(context, null, indefinite = false, forced = false)
            }
        }
    }

    private fun onUploadError(context: Context, documentId: Int, error: CloudError?) {
        when(error?.errorCode) {
            // The non-null assertion holds because a matched code implies a non-null error.
            601,
            503,
            5001,
            69,
            79 -> stateFlow.value = Result.failure(error!!)
            // Quota exceeded
            67 -> {
                val editor = prefs.edit()
                editor.putBoolean("sync.quota.exceeded", true)
                editor.commit()
            }
        }
        // Any error, listed or not, makes the check indefinite; since it is forced, a settled
        // state may replace the failure just published.
        syncDocuments(context, documentId, error != null, true)
    }

    fun syncDocuments(context: Context, localId: Int?, indefinite: Boolean,
                              forced: Boolean): Boolean {
        val documentDao = DocumentDao.getInstance(context)
        // Skips documents already in ERROR and the one being reported.
        val documentsWithUnresolvedState = documentDao.getDocumentsToSync(userId).count {
            (it.syncStatus != SyncStatus.ERROR.ordinal) && (localId == null || it.localId != localId)
        }
        val hasUnsentRequests = MiscDao.getInstance().isPendingRequestsAvailable()
        // An indefinite check bypasses this gate.
        if (!indefinite && (documentsWithUnresolvedState != 0 || hasUnsentRequests)) {
            return false
        }
        val inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context)
        try {
            inkSpaceSyncDBHelper.initDB()
        } catch (e: Exception) {
            // When forced, an init failure is published and the check stops here.
            if (!forced) {
                throw e
            }
            stateFlow.value = Result.failure(e)
            return false
        }
        val database = inkSpaceSyncDBHelper.getDB()
        val documents = documentDao.getAllSyncedDocuments(userId, database).map {
            // The reported document counts as ERROR whatever its stored status.
            val syncStatus = if (indefinite && (localId != null && localId == it.localId)) {
                SyncStatus.ERROR
            } else {
                documentDao.getDocumentSyncStatus(it.localId)
            }
            Pair2(it.localId, syncStatus)
        }.groupBy {
            it.second
        }
        val totalSize = documents.values.fold(0) { acc, documents -> acc + documents.size }
        val syncedSize = documents[SyncStatus.SYNCED]?.size ?: 0
        val errorsSize = documents[SyncStatus.ERROR]?.size ?: 0
        // An empty tally gives 0 == 0, so it yields COMPLETED when forced.
        val isSynced = syncedSize == totalSize
        // Example: 3 SYNCED and 2 ERROR of 5 give COMPLETED_WITH_ERRORS; one in another status
        // makes the sum 4, so the method returns false.
        if (errorsSize != 0 && totalSize == (syncedSize + errorsSize)) {
            if (forced) stateFlow.value = Result.success(SyncState.COMPLETED_WITH_ERRORS)
        } else if (isSynced) {
            if (forced) stateFlow.value = Result.success(SyncState.COMPLETED)
        } else {
            return false
        }
        return true
    }
}
