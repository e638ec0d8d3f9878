/*
 * Loads sorted notebooks from persistence and returns those that toSyncBook converts, dropping
 * null results.
 */
package app.cloud.nimbus

import app.ink.Notebook

class GetBooksJob(
    private val storage: DefaultNimbusLocalStorage
) {
    fun execute(): List<NimbusBook> {
        return (storage.persistenceManager.loadSortedBooks(false).notebooks as List<Notebook>).mapNotNull { book ->
            storage.toSyncBook(book)
        }
    }
}
