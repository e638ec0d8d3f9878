/*
 * Storage contract for sync state: user id, last sync run id and time, sync settings, and book in
 * edition.
 */
package app.cloud.nimbus

import app.state.SyncPreferences as SyncSettings

interface SyncStore {
    fun getBookInEditionId(): Long

    fun setUserId(userId: String)

    fun getLastSyncRunId(): String?

    fun getSyncSettings(): SyncSettings

    fun getUserId(): String?

    fun setLastSyncRunId(syncRunId: String?)

    fun setSyncSettings(settings: SyncSettings)

    fun setLastSyncTime(time: Long)

    fun setBookInEditionId(bookId: Long)

    fun getLastSyncTime(): Long
}
