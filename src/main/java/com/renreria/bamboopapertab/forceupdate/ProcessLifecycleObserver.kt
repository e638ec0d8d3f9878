package com.renreria.bamboopapertab.forceupdate

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.forceupdate.ForceUpdateManager
import app.forceupdate.NetworkChangeListener
import app.forceupdate.checkServerMinAppVersion
import kotlinx.coroutines.launch

/**
 * Checks the minimum app version each time the app comes to the foreground: from the app-data
 * server when online; offline, from the last stored answer, and again from the server once the
 * network is back.
 */
class ProcessLifecycleObserver(private val manager: ForceUpdateManager) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        val gate = manager.gate
        if (gate.networkMonitor.isConnected()) {
            gate.scope.launch { gate.checkServerMinAppVersion() }
        } else if (gate.networkListener == null) {
            gate.checkCachedVersion()
            val listener = NetworkChangeListener(gate)
            gate.networkMonitor.register(listener)
            gate.networkListener = listener
        }
    }
}
