/*
 * Declares the operations for exchanging books, pages, entries and files with a remote store,
 * where local records are identified by Long ids and remote ones by nimbusId strings. The
 * book-returning calls give a nullable NimbusBook, except submit, which always returns one, and
 * sendRequest, which returns a list. File transfers take an InputStream together with its size as
 * an Int.
 */
package app.cloud.nimbus

import android.net.Uri
import app.sync.changes.NimbusDocument
import java.io.InputStream
import java.util.Date

/**
 * Members marked suspend must be called from a coroutine. getToken, deleteItem and isValid are
 * plain calls.
 */
interface SyncApi {
    /**
     * pageOrder may be null; the result is a plain string-to-string map.
     */
    suspend fun fetchMapping(bookId: Long, pageOrder: List<String>?): Map<String, String>
    fun getToken(localId: Long): String
    fun deleteItem(bookId: Long, nimbusId: String)
    suspend fun updateFlag(bookId: Long, newFlag: Boolean): NimbusBook?
    suspend fun syncItems(
        pages: List<NimbusPage>
    )

    suspend fun markRead(bookId: Long): NimbusBook?
    suspend fun downloadFile(
        bookId: Long,
        nimbusId: String,
        size: Int,
        input: InputStream
    ): NimbusPage?

    fun isValid(nimbusId: String?): Boolean
    /**
     * status is optional and defaults to null when callers leave it out.
     */
    suspend fun uploadChunk(
        bookId: Long,
        lastSync: Long,
        nimbusId: String,
        previousEntity: Int,
        status: BookUploadStatus? = null
    )

    suspend fun refresh(
        nimbusId: String
    )

    suspend fun sendRequest(): List<NimbusBook>

    suspend fun saveEntry(
        pageId: Long,
        nimbusId: String,
        creationTime: Date,
        title: String,
        fieldMap: Map<String, String>?,
        isComplete: Boolean
    )

    suspend fun submit(): NimbusBook

    /**
     * Callers must know the stream length up front to pass it as size.
     */
    suspend fun uploadStream(
        nimbusId: String,
        size: Int,
        input: InputStream
    )

    /**
     * lastSync is a Date here, while uploadChunk takes it as a Long.
     */
    suspend fun setNimbusIdAndVersion(
        bookId: Long,
        nimbusId: String,
        lastSync: Date,
        status: BookUploadStatus? = null
    )

    suspend fun getContentUri(
        page: Long
    ): Uri?

    suspend fun setUploadStatus(
        bookId: Long,
        status: BookUploadStatus,
        required: BookUploadStatus? = null
    ): Boolean

    /**
     * style may be null, but documents must always be supplied.
     */
    suspend fun createReport(
        nimbusId: String,
        lastSync: Date,
        name: String,
        style: Map<String, String>?,
        documents: List<NimbusDocument>
    ): NimbusBook?

    suspend fun fetchProfile(
        nimbusId: String
    )

    suspend fun loadAll()
    suspend fun clearAll()
}
