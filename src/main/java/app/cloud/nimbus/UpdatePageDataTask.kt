/*
 * Replaces a page's drawing data from a stream, deleting the old files only after the import
 * succeeds. The old URIs and image list are captured first and the list cleared; if importWill
 * returns false or throws, the images are put back so the page keeps its previous state. Returns
 * true only when importWill reports data written.
 */
package app.cloud.nimbus

import android.util.Log
import app.ink.Page
import java.io.InputStream

class UpdatePageDataTask(private val storage: DefaultNimbusLocalStorage,
                         private val page: Page,
                         private val stream: InputStream?) {

    suspend fun run(): Boolean {
        if (stream == null) {
            return false
        }
        val prevUris = listOf(page.vectorGraphicsUri, page.rasterGraphicsUri, page.thumbUri, page.snapshotUri)
        val prevImages = page.images.toList()
        page.images.clear()

        var res = false
        try {
            val written = storage.pageUriProvider.importWill(stream, page)
            if (written) {
                storage.persistenceManager.clearPagesSync(prevImages)
                prevImages.forEach { storage.imageStore.removeImage(it.imageUri) }
                prevUris.filterNotNull().forEach { storage.imageStore.removeImage(it) }
            } else {
                page.images.addAll(prevImages)
            }
            res = written
        } catch (e: Exception) {
            Log.e("NimbusLocalStorage", "updatePageData() failed with exception!", e)
            page.images.addAll(prevImages)
        }
        return res
    }
}
