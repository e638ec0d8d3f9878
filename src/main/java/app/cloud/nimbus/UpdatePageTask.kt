/*
 * Applies a server copy of a page locally when the page has no local edits. The import runs on the
 * IO dispatcher, then the page record and its sync record are saved in that order, the sync status
 * becoming 3 whether it was 2 or 3. When new data was written, the owning notebook's cache flag is
 * also cleared and saved.
 */
package app.cloud.nimbus

import android.util.Log
import app.ink.NimbusPage
import app.ink.Page
import util.IoUtils
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdatePageTask(
    private val page: Page,
    private val nimbusId: String,
    private val content: InputStream?,
    private val storage: DefaultNimbusLocalStorage,
    private val pageIndex: Int,
) {

    suspend fun run() {
        // Pages with a status other than 2 or 3 are left unchanged. The incoming stream is still
        // closed.
        if (page.syncStatus != 3 && page.syncStatus != 2) {
            Log.w("NimbusLocalStorage", "Page with nimbusId $nimbusId has been modified locally! Skip update...")
            IoUtils.closeQuietly(content)
            return
        }

        val updated = withContext(Dispatchers.IO) {
            UpdatePageDataTask(storage, page, content).run()
        }
        if (updated) {
            page.imageCacheGenerated = false
        }
        // Status 2 pages are marked not deleted before the save.
        if (page.syncStatus == 2) {
            page.deleted = false
        }
        storage.persistenceManager.updatePageAndWait(page)
        // The pageIndex fills the version field, the slot InsertBookTask uses for a document
        // version.
        val nimbusPage = NimbusPage(page.id, nimbusId, pageIndex, 3)
        storage.persistenceManager.updatePageSync(nimbusPage)
        if (updated) {
            val notebook = storage.persistenceManager.getBookById(page.notebook.id, true)
            // The notebook is written only when its flag was set, sparing a save when it is
            // already false.
            if (notebook.imageCacheGenerated) {
                notebook.imageCacheGenerated = false
                storage.persistenceManager.updateBookRecordSync(notebook)
            }
        }
    }
}
