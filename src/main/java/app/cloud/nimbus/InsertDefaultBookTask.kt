package app.cloud.nimbus

import app.ink.NotebookFactory

class InsertDefaultBookTask(private val storage: DefaultNimbusLocalStorage) {

    /**
     * Saves a new notebook, then throws if toSyncBook returns null.
     */
    suspend fun run(): SyncBook {
        val book = NotebookFactory.createNotebook(storage.session.canvasInfo, 1, storage.density)
        storage.persistenceManager.saveNotebook(book)
        return requireNotNull(storage.toSyncBook(book))
    }
}
