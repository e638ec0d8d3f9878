/*
 * Returns the stored book with bookId as a NimbusBook, or null if persistence finds none.
 */
package app.cloud.nimbus

class GetBookJob(
    private val storage: DefaultNimbusLocalStorage,
    private val bookId: Long
) {
    fun execute(): NimbusBook? {
        return storage.persistenceManager.getBookById(bookId, false)?.let { book ->
            storage.toSyncBook(book)
        }
    }
}
