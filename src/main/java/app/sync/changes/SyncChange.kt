/*
 * Sealed base for sync changes, each tagged with an integer kind from the TYPE_ constants 1 to 7.
 */
package app.sync.changes

const val TYPE_LOCAL_BOOK_UPLOAD = 1
const val TYPE_LOCAL_BOOK_CHANGES_UPLOAD = 2
const val TYPE_LOCAL_BOOK_DELETION = 3
const val TYPE_SERVER_BOOK_CHANGES_DOWNLOAD = 4
const val TYPE_SERVER_BOOK_DOWNLOAD = 5
const val TYPE_SERVER_BOOK_DELETION = 6
const val TYPE_CONFLICT = 7

sealed class SyncChange(val type: Int)
