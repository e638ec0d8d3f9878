package app.cloud.nimbus

import app.ink.Page
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DefaultNimbusLocalStorage.deletePagesCoroutine(pages: List<NimbusPage>) {
  // Collect the models of the pages that exist locally.
  val pagesToDelete = mutableListOf<Page>()

  for (nimbusPage in pages) {
    // Pages without a local model are skipped, so unknown IDs are ignored rather than failing.
    persistenceManager.getPage(nimbusPage.localId, false)?.let { pageModel ->
      pagesToDelete.add(pageModel)
    }
  }

  // Move to the IO dispatcher for the actual file and database deletion.
  withContext(Dispatchers.IO) {
    // Files go before the records that reference them.
    pagesToDelete.forEach { page ->
      imageStore.clearPageCache(page)
    }
    persistenceManager.deletePagesSync(pagesToDelete)
  }
}
