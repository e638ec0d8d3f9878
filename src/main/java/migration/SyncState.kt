/*
 * Progress of a sync run; the last two values mark a finished run.
 */
package migration

enum class SyncState {
    PENDING,
    STARTED,
    COMPLETED,
    COMPLETED_WITH_ERRORS
}
