package app.change

/**
 * The keys a migration record carries for its status and for what it records.
 */
object ChangeKind {
    enum class ChangeStatus(val key: String) {
        MIGRATED("migrated"), FAILED("failed")
    }

    enum class ChangeType(val key: String) {
        DIRECTORY("directory"), DOCUMENT("document")
    }
}
