/*
 * Feeds NimbusPendingChanges.evaluatePendingChanges a list of local NimbusBook records and a
 * NimbusData built from server directories, then checks which kind of change comes out for each
 * side. Books are matched to directories by the book's nimbus id, and pages to documents by id and
 * version, against the books' shared sync date. Both collaborators are reflective proxies: the
 * storage answers only isValid, with false, and the API throws on any call.
 */
package app.cloud.nimbus

import android.net.Uri
import app.network.ApiService
import app.sync.changes.BookConflict
import app.sync.changes.LocalBookChangesUpload
import app.sync.changes.LocalBookDeletion
import app.sync.changes.LocalBookUpload
import app.sync.changes.NimbusDirectory
import app.sync.changes.NimbusDocument
import app.sync.changes.ServerBookChangesDownload
import app.sync.changes.ServerBookDeletion
import app.sync.changes.ServerBookDownload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.Date

/** How NimbusPendingChanges sorts local books and server directories into sync changes. */
@RunWith(RobolectricTestRunner::class)
class NimbusPendingChangesTest {
    // evaluatePendingChanges asks the local storage only whether an upload request id is its own
    private val storage = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SyncApi::class.java)) { _, method, _ ->
        if (method.name == "isValid") false else throw UnsupportedOperationException(method.name)
    } as SyncApi
    /**
     * Every method call on this proxy throws UnsupportedOperationException, so an evaluation that
     * reaches the network API raises an exception instead of returning results.
     */
    private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApiService::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    } as ApiService
    private val changes = NimbusPendingChanges(storage, api)
    /**
     * The last sync time of every test book: a directory modified at this same time counts as
     * unchanged on the server, while Date(2_000L) counts as newer.
     */
    private val synced = Date(1_000L)

    /**
     * Each document's URI ends with its own id, so two documents with different ids never share a
     * URI.
     */
    private fun document(id: String, version: Int) = NimbusDocument(id, version, null, null, Uri.parse("https://cloud.example/$id"))

    private fun directory(id: String, lastModified: Date, vararg documents: NimbusDocument) =
        NimbusDirectory(id, "root", lastModified, "Book $id", false, documents.toList(), emptyMap(), null)

    private fun page(nimbusId: String?, version: Int?, status: BookUploadStatus) =
        NimbusPage(nimbusId, version, 10L, 5L, 1L, status)

    private fun book(nimbusId: String?, status: BookUploadStatus, vararg pages: NimbusPage) =
        NimbusBook(nimbusId, 1L, "Book", synced, status, pages.toList())

    /**
     * Indexes the directories by id and all of their documents by document id, the two lookups
     * NimbusData holds. It then runs the suspend evaluation to completion on the test thread.
     */
    private fun evaluate(books: List<NimbusBook>, vararg directories: NimbusDirectory) = runBlocking {
        changes.evaluatePendingChanges(
            books,
            NimbusPendingChanges.NimbusData(directories.associateBy { it.id }, directories.flatMap { it.documents }.associateBy { it.documentId }),
            false
        )
    }

    @Test
    fun booksAndDirectoriesKnownOnOneSideOnly() {
        // Three unmatched items: an updated book with no nimbus id, a synced book "gone" with no
        // directory, and a directory "new" with no book. The results come back in that order, with
        // the local books' changes before the server download.
        val result = evaluate(
            listOf(book(null, BookUploadStatus.UPDATED), book("gone", BookUploadStatus.SYNCED)),
            directory("new", synced)
        )
        assertEquals(3, result.size)
        assertTrue(result[0] is LocalBookUpload)
        assertTrue(result[1] is LocalBookDeletion)
        assertEquals("new", (result[2] as ServerBookDownload).directory.id)
    }

    @Test
    fun aNewerServerVersionIsDownloadedUnlessThePageChangedHereToo() {
        // The directory's date, 2_000, is after the books' sync date of 1_000, and its document
        // has version 2 against the page's version 1, so the server holds a newer page.
        val server = directory("d", Date(2_000L), document("p", 2))

        val download = evaluate(listOf(book("d", BookUploadStatus.SYNCED, page("p", 1, BookUploadStatus.SYNCED))), server).single()
        assertEquals(listOf("p"), (download as ServerBookChangesDownload).pendingPageChanges.serverUpdatesToDownload.map { it.documentId })

        // The same server state meets a page that was also edited here, so neither side's page is
        // taken and the page is reported as a conflict.
        val conflict = evaluate(listOf(book("d", BookUploadStatus.UPDATED, page("p", 1, BookUploadStatus.UPDATED))), server).single()
        assertEquals("p", (conflict as BookConflict).changes.conflicts.single().serverDocument?.documentId)
    }

    @Test
    fun localEditsAndDeletionsOfTheServerVersionAreUploaded() {
        // The directory is unchanged since the sync date and both documents still carry the pages'
        // versions, so only the local statuses decide: UPDATED uploads the page and DELETED
        // deletes the server document.
        val server = directory("d", synced, document("edited", 3), document("removed", 1))
        val upload = evaluate(listOf(book("d", BookUploadStatus.UPDATED,
            page("edited", 3, BookUploadStatus.UPDATED), page("removed", 1, BookUploadStatus.DELETED))), server).single()

        val pending = (upload as LocalBookChangesUpload).pendingPageChanges
        assertEquals(listOf("edited"), pending.localUpdatesToUpload.map { it.nimbusId })
        assertEquals(listOf("removed"), pending.serverDocumentsToDelete.map { it.documentId })
        assertTrue(pending.serverUpdatesToDownload.isEmpty())
    }

    @Test
    fun aBookDeletedHereRemovesItsDirectoryWithEveryPage() {
        val server = directory("d", synced, document("a", 1))
        // The deletion lists the server's document "a" and the local-only page "b" alike, so pages
        // from both sides are removed with the book.
        val deletion = evaluate(listOf(book("d", BookUploadStatus.DELETED, page("b", 1, BookUploadStatus.DELETED))), server).single()
        assertEquals(setOf("a", "b"), (deletion as ServerBookDeletion).documentIds.toSet())
    }
}
