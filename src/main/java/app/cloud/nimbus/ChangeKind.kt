package app.cloud.nimbus

/**
 * How a local book or page relates to its server counterpart, as NimbusPendingChanges sorts them.
 */
enum class ChangeKind {
    NO_CHANGES, LOCAL_ADDITION, LOCAL_MODIFIED, LOCAL_DELETION, REMOTE_MODIFIED, REMOTE_DELETION, BOTH_MODIFIED
}
