package app.cloud.nimbus

class GetBookJob(
    private val storage: DefaultNimbusLocalStorage,
    private val bookId: Long
) {
    fun execute(): BookInfo? {
        // Returns null when no book has this id.
        return storage.persistenceManager.getBook(bookId)?.let { book ->
            storage.toSyncBook(book)
        }
    }
}
