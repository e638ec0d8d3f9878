/*
 * States of a migration, from awaiting login to completed or not needed.
 */
package migration

enum class MigrationStatus {
    PENDING_USER_LOGIN,
    WAITING_FOR_USER_LOGIN,
    MIGRATION_INITIATED,
    MIGRATION_COMPLETED,
    MIGRATION_NOT_NEEDED
}
