/*
 * Fetches the minimum version on the IO dispatcher. On success it caches the value and evaluates
 * it. On any error type it evaluates the cached value instead, and does nothing if none is stored.
 */
package app.forceupdate

import app.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VersionGate.checkServerMinAppVersion() {
    when (val result = withContext(Dispatchers.IO) { store.getMinApplicationVersion() }) {
        is Result.Success -> {
            val fetchedVersion = result.value
            preferences.storeVersion(fetchedVersion)
            evaluateVersion(fetchedVersion)
        }

        is Result.Failure -> checkCachedVersion()
        is Result.UnknownHostError -> checkCachedVersion()
        is Result.ExceptionError -> checkCachedVersion()
    }
}
