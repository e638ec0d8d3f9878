/*
 * One-shot listener: the first online event starts a server version check, then the listener
 * unregisters itself and clears the gate's reference. Offline events are ignored.
 */
package app.forceupdate

import app.state.ConnectionType
import app.state.NetworkStateListener
import kotlinx.coroutines.launch

class NetworkChangeListener(private val gate: VersionGate) : NetworkStateListener {
    override fun onNetworkChanged(isOnline: Boolean, networkType: ConnectionType) {
        if (isOnline) {
            gate.scope.launch { gate.checkServerMinAppVersion() }
            gate.networkMonitor.unregister(this)
            gate.networkListener = null
        }
    }
}
