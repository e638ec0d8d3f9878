/*
 * Persists the last fetched minimum version; load runs first, in VersionGate's init.
 */
package app.forceupdate

interface VersionPreferences {
    fun load()
    fun getStoredVersion(): String?
    fun storeVersion(version: String)
}
