package app.cloud.nimbus

/**
 * A choice for a book in conflict. The conflict worker hands NimbusSyncManager.resolveConflict the
 * 1-based ordinal: 1 keeps the local book, 2 the server's, 3 both (the local one as a copy).
 */
enum class ConflictStrategy {
    USE_LOCAL, USE_SERVER, USE_BOTH, USE_NEWEST, DO_NOT_USE
}
