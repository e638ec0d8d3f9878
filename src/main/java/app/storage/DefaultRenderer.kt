package app.storage

import android.graphics.RectF
import app.ink.Page

class DefaultRenderer(
    private val pathResolver: PathResolver,
    private val filePersistenceManager: ImageStore,
    private val dataPersistenceManager: DataPersistence
) : Renderer {
  override fun renderInBox(page: Page?, graphicsBox: RectF) {
    // Loads the page's stored vector graphics laid out in the box; a page without stored
    // graphics draws nothing.
    val uri = page?.vectorGraphicsUri ?: return
    filePersistenceManager.loadImage(uri, 1f, graphicsBox)
  }
}
