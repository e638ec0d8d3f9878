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
     * Lays the page's stored vector graphics out in bounds and writes them to page.inkUri. A page
     * without vector graphics or ink URI keeps its ink file as it is.
     */
    @JvmStatic
    fun renderInk(page: Page, fileStore: ImageStore, renderer: Renderer, dataPersistence: DataPersistence, bounds: RectF) {
        val vectors = page.vectorGraphicsUri ?: return
        val inkUri = page.inkUri ?: return
        renderer.renderInBox(page, bounds)
        val data = fileStore.loadImage(vectors, 1.0f, bounds) ?: return
        fileStore.saveImage(data, 1.0f, inkUri)
    }
}
