/*
 * Stores sync state for SyncStore in a private SharedPreferences file named ".pref.sync" followed
 * by the package name, with every key prefixed "sync.". Reads fall back to defaults when a key was
 * never written: null ids, sync and cellular sync enabled, last sync time 0 and book in edition
 * -1. Writes use asynchronous apply, except the book in edition, which is committed synchronously.
 */
package app.cloud.nimbus

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.state.SyncPreferences as SyncSettings

class SyncPreferences(context: Context) : SyncStore {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences(".pref.sync" + context.packageName, Context.MODE_PRIVATE)

    override fun getLastSyncRunId() = sharedPreferences.getString("sync.lastSyncRunId", null)

    override fun getSyncSettings(): SyncSettings {
        val sharedPreferences = sharedPreferences
        return SyncSettings(
            sharedPreferences.getBoolean("sync.enabled", true),
            sharedPreferences.getBoolean("sync.cellularEnabled", true)
        )
    }

    override fun getUserId() = sharedPreferences.getString("sync.userId", null)

    override fun setLastSyncRunId(syncRunId: String?) { sharedPreferences.edit { putString("sync.lastSyncRunId", syncRunId) } }

    override fun setSyncSettings(settings: SyncSettings) {
        sharedPreferences.edit {
            putBoolean("sync.enabled", settings.syncEnabled)
            putBoolean("sync.cellularEnabled", settings.syncOverCellularEnabled)
        }
    }

    override fun setLastSyncTime(time: Long) { sharedPreferences.edit { putLong("sync.lastSyncTime", time) } }

    override fun setBookInEditionId(bookId: Long) {
        // commit = true writes to disk before returning, so the id survives even if the process
        // ends right after this call.
        sharedPreferences.edit(commit = true) {
            putLong("sync.bookInEdition", bookId)
        }
    }

    /**
     * -1 is returned when no book has been recorded.
     */
    override fun getBookInEditionId() = sharedPreferences.getLong("sync.bookInEdition", -1)

    override fun getLastSyncTime() = sharedPreferences.getLong("sync.lastSyncTime", 0)

    override fun setUserId(userId: String) { sharedPreferences.edit { putString("sync.userId", userId) } }
}
