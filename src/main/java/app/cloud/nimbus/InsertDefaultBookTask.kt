/*
 * Builds a notebook from the session's default style and the storage density, saves it
 * synchronously, and returns its sync form, failing if toSyncBook gives null.
 */
package app.cloud.nimbus

import app.ink.NotebookFactory

class InsertDefaultBookTask(private val storage: DefaultNimbusLocalStorage) {

    suspend fun run(): NimbusBook {
        val book = NotebookFactory.createNotebook(storage.session.defaultStyle, 1, storage.density)
        storage.persistenceManager.saveBookSync(book)
        return requireNotNull(storage.toSyncBook(book))
    }
}
