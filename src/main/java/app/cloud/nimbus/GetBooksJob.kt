package app.cloud.nimbus

class GetBooksJob(
    private val storage: DefaultNimbusLocalStorage
) {
    fun execute(): List<BookInfo> {
        // Books that toSyncBook maps to null are left out.
        return storage.persistenceManager.getLibrary(false).books.mapNotNull { book ->
            storage.toSyncBook(book)
        }
    }
}
