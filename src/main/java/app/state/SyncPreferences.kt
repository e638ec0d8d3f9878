/*
 * Two sync switches, overall sync and sync over cellular; DEFAULT turns both on.
 */
package app.state

data class SyncPreferences(
    val syncEnabled: Boolean,
    val syncOverCellularEnabled: Boolean
) {
    companion object {
        val DEFAULT = SyncPreferences(
            syncEnabled = true,
            syncOverCellularEnabled = true
        )
    }
}
