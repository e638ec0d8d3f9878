/*
 * Updates NimbusMigration from login events. When a login flow starts, the migration is marked as
 * waiting for the user. On login, the current migration action is marked COMPLETED,
 * MIGRATION_NOT_NEEDED is posted and the waiting flag is cleared. Logout only clears the flag, and
 * other events are ignored.
 */
package migration

import androidx.lifecycle.Observer
import app.auth.LoginEvent
import app.ink.Resource
import settings.SyncSettings

private class MigrationStateObserver(private val owner: NimbusMigration) : Observer<Resource<LoginEvent>> {

    override fun onChanged(resource: Resource<LoginEvent>) {
        when (resource.data) {
            LoginEvent.LOGIN_FLOW_STARTED -> {
                owner.awaitingUserLogin = true
            }
            LoginEvent.LOGIN -> {
                // The state is recorded only when a migration action is set.
                owner.migrationAction?.let {
                    owner.migrationStatusStore.setMigrationState(it, SyncSettings.MigrationState.COMPLETED)
                }
                owner.migrationStatus.postValue(Resource(MigrationStatus.MIGRATION_NOT_NEEDED))
                owner.awaitingUserLogin = false
            }
            LoginEvent.LOGOUT -> {
                owner.awaitingUserLogin = false
            }
            else -> {}
        }
    }
}
