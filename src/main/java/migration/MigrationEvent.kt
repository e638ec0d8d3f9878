/*
 * Events that report the migration's overall state, the outcome of each step (nested under
 * MigrationStep) and numeric progress through ProgressUpdate. Because the hierarchy is sealed, a
 * when over it can be checked for all cases.
 */
package migration

sealed class MigrationEvent {
    object Idle           : MigrationEvent()
    object Started        : MigrationEvent()
    object Failed         : MigrationEvent()
    object Cancelled      : MigrationEvent()
    sealed class MigrationStep : MigrationEvent() {
        object Unknown        : MigrationStep()
        object Skipped        : MigrationStep()
        object Pending        : MigrationStep()
        object Running        : MigrationStep()
        object Succeeded      : MigrationStep()
        object CloudFailure   : MigrationStep()
    }
    data class ProgressUpdate(val progress: Int) : MigrationEvent()
}
