/*
 * Deletes the book found by a local id from persistence, then removes every non-null image URI
 * held by its pages, page images and cover.
 */
package app.cloud.nimbus

import android.net.Uri

internal suspend fun DefaultNimbusLocalStorage.deleteBookCoroutine(localId: String) {
  // An unknown id returns without deleting anything.
  val book = persistenceManager.getBookByNimbusId(localId) ?: return
  persistenceManager.deleteBooks(listOf(book), false, false)
  val urisToDelete = mutableListOf<Uri>()
  book.pages.forEach { page ->
    urisToDelete.addAll(
      listOf(
        page.legacyImageUri,
        page.thumbUri,
        page.snapshotUri,
        page.rasterGraphicsUri,
        page.vectorGraphicsUri
      )
    )
    page.images.forEach { image ->
      urisToDelete.add(image.imageUri)
    }
  }
  urisToDelete.add(book.imageUri)
  urisToDelete.filterNotNull().forEach { uri ->
    imageStore.removeImage(uri)
  }
}
