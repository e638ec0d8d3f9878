/*
 * Decides whether the installed version is below the required minimum and publishes the answer
 * through updateRequired. The extension functions and NetworkChangeListener work through its
 * internal members. scope runs on the main dispatcher, which LiveData's value setter requires.
 */
package app.forceupdate

import androidx.lifecycle.MutableLiveData
import app.state.NetworkStateListener
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class VersionGate(
    internal val preferences: VersionPreferences,
    internal val store: RetrofitAppDataStore,
    internal val networkMonitor: AppNetworkMonitor
) : VersionChecker {
    private val updateRequired = MutableLiveData(false)
    val updateRequiredView: MutableLiveData<Boolean> = updateRequired

    private val currentVersion: AppVersion

    internal val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal var networkListener: NetworkStateListener? = null

    init {
        preferences.load()
        currentVersion = AppVersion.Parser.parse(APP_VERSION)
    }

    override fun checkCachedVersion() {
        preferences.getStoredVersion()?.let(::evaluateVersion)
    }

    override fun evaluateVersion(version: String) {
        try {
            updateRequired.value = AppVersion.Parser.parse(version) > currentVersion
        } catch (ignored: IllegalArgumentException) {
        }
    }

    companion object {
        /** This app's version, the one the cloud storage client reports. */
        const val APP_VERSION = "1.14.4"
    }
}
