package app.storage

import android.graphics.RectF
import app.ink.Page
import app.render.NetworkInfoMapper

class DefaultRenderer(
    private val pathResolver: PathResolver,
    private val filePersistenceManager: ImageStore,
    private val dataPersistenceManager: DataPersistence
) : Renderer {
  override fun renderInBox(page: Page?, graphicsBox: RectF) {
    // Passes the page, storage collaborators and target box unchanged to
    // NetworkInfoMapper.renderPage.
    NetworkInfoMapper.renderPage(page,
      pathResolver, filePersistenceManager, dataPersistenceManager, graphicsBox
    )
  }
}
