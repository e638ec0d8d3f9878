/*
 * Finds one page by local id and, on the IO dispatcher, clears its image cache and then deletes
 * it; unknown ids do nothing.
 */
package app.cloud.nimbus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DefaultNimbusLocalStorage.deletePageCoroutine(localId: String) {
  persistenceManager.findPage(localId)?.let { page ->
    val pagesToDelete = listOf(page)
    withContext(Dispatchers.IO) {
      pagesToDelete.forEach { pageToRemove ->
        imageStore.clearPageCache(pageToRemove)
      }
      persistenceManager.deletePagesSync(pagesToDelete)
    }
  }
}
