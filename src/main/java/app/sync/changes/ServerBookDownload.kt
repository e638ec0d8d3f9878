/*
 * Sync change holding only a server directory, tagged TYPE_SERVER_BOOK_DOWNLOAD.
 */
package app.sync.changes

data class ServerBookDownload(val directory: NimbusDirectory) : SyncChange(TYPE_SERVER_BOOK_DOWNLOAD)
