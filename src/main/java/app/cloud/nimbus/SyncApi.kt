package app.cloud.nimbus

import android.net.Uri
import java.io.InputStream
import java.util.Date

/**
 * Members marked suspend must be called from a coroutine. getToken, deleteItem and isValid are
 * plain calls, and isValid can also answer null.
 */
interface SyncApi {
    suspend fun fetchMapping(bookId: Long, sourcePageNames: List<String>): Map<String, String>
    fun getToken(fileUid: Long): String
    fun deleteItem(lessonId: Long, stickyNoteId: String)
    suspend fun updateFlag(fileUid: Long, isFlagged: Boolean)
    suspend fun syncItems(
        dueItems: List<*>
    )

    suspend fun markRead(stickyNoteId: Long)
    /**
     * The result is nullable, so callers must handle the case where no page is returned.
     */
    suspend fun downloadFile(
        bookId: Long,
        pageId: String,
        pageIndex: Int,
        inputStream: InputStream
    ): NimbusPage?

    fun isValid(fileUid: String): Boolean?
    suspend fun uploadChunk(
        bookId: Long,
        pageOrder: Long,
        offset: String?,
        pageId: Int,
        context: BtObj? = null
    )

    suspend fun refresh(
        noteName: String
    )

    suspend fun sendRequest()

    suspend fun saveEntry(
        bookId: Long,
        pageId: String?,
        date: Date?,
        entryText: String?,
        imagePath: Map<String, Any>?,
        anchor: Boolean
    )

    suspend fun submit()

    suspend fun uploadStream(
        bookId: String,
        pageId: Int,
        inputStream: InputStream
    )

    suspend fun updateRecord(
        stickyNoteId: Long,
        displayName: String,
        date: Date?,
        status: BtObj? = null
    )

    /**
     * May return null, so callers need a fallback when there is no content URI.
     */
    suspend fun getContentUri(
        stickyNoteId: Long
    ): Uri?

    suspend fun mergeRecords(
        lessonId: Long,
        entry: BtObj?,
        offset: BtObj? = null
    )

    suspend fun createReport(
        title: String?,
        date: Date?,
        opacity: String?,
        controller: Map<String, Any>?,
        actions: List<*>?
    )

    suspend fun fetchProfile(
        shieldId: String
    )

    suspend fun loadAll()
    suspend fun clearAll()
}
