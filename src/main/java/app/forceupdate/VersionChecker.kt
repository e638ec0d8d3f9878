package app.forceupdate

/**
 * Decides whether this app version is below the minimum the app-data server asks for.
 */
interface VersionChecker {
    /** Evaluates the last stored minimum version, if any. */
    fun checkCachedVersion()

    /** Evaluates a minimum version such as "1.14.4" against this app's version. */
    fun evaluateVersion(version: String)
}
