package app.cloud.nimbus

import android.net.Uri

/**
 * The record is removed first; the loaded book still carries every URI deleted below.
 */
private suspend fun DefaultNimbusLocalStorage.deleteBookCoroutine(localId: String) {
  val book = persistenceManager.getBook(localId)
  persistenceManager.removeBooks(listOf(book))
  val urisToDelete = mutableListOf<Uri>()
  book.pages.forEach { page ->
    urisToDelete.addAll(
      listOf(
        page.legacyImageUri,
        page.thumbUri,
        page.imageSnapshotUri,
        page.rasterGraphicsUri,
        page.vecGraphicsUri
      )
    )
    page.images.forEach { image ->
      urisToDelete.add(image.imageUri)
    }
  }
  // The book's own URI goes last, after all page and image files.
  urisToDelete.add(book.bookUri)
  urisToDelete.forEach { uri ->
    imageStore.deleteFile(uri)
  }
}
