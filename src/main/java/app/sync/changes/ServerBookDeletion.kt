/*
 * Sync change pairing a server directory with a list of document ids.
 */
package app.sync.changes

data class ServerBookDeletion(
    val directory: NimbusDirectory,
    val documentIds: List<String>
) : SyncChange(TYPE_SERVER_BOOK_DELETION)
