package render

import android.graphics.RectF
import app.ink.Page
import app.storage.DataPersistence
import app.storage.ImageStore
import app.storage.Renderer

/**
 * Brings a page's ink into its upload file before the ink element is sent.
 */
object PageRenderer {

    /**
     * Lays the page's stored vector graphics out in bounds and writes them back to the page's
     * vector graphics file, which the ink element uploads. A page without vector graphics keeps
     * its file as it is.
     */
    @JvmStatic
    fun renderInk(page: Page, fileStore: ImageStore, renderer: Renderer, dataPersistence: DataPersistence, bounds: RectF) {
        val vectors = page.vectorGraphicsUri ?: return
        renderer.renderInBox(page, bounds)
        val data = fileStore.loadImage(vectors, 1.0f, bounds) ?: return
        fileStore.saveImage(data, 1.0f, vectors)
    }
}
