package migration

import android.content.Context
import android.net.Uri
import app.cloud.nimbus.DefaultNimbusLocalStorage
import com.renreria.zushi.dao.DocumentDao
import com.renreria.zushi.entity.MetaDataEntity

/**
 * Reads what the move to the new cloud needs of a legacy notebook: the properties of its legacy
 * document, and the page file of the library page that came from a legacy page.
 */
class CoverLoader(private val context: Context, private val localStorage: DefaultNimbusLocalStorage) {

    /** The properties of the legacy document with this local id. */
    fun loadBookProperties(legacyId: Long): Map<String, String> =
        MetaDataEntity.convertAsMap(DocumentDao.getInstance(context).getMetaDataList(legacyId.toInt()))

    /** The page file of the library page made from the legacy page, or null when there is none. */
    fun loadPageUri(legacyId: Long): Uri? {
        val page = localStorage.persistenceManager.loadSortedBooks(false).notebooks
            .asSequence()
            .mapNotNull { localStorage.persistenceManager.getBookWithPages(it.id)?.pages }
            .flatten()
            .firstOrNull { it.syncIdLegacy == legacyId }
            ?: return null
        return localStorage.pageUriProvider.exportPageToWill(page)
    }
}
