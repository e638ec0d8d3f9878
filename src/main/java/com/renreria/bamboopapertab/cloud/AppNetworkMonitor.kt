/*
 * Process-wide singleton that tracks connectivity and passes changes to registered listeners. It
 * uses NetworkCallbackMonitor on Android N and later, else BroadcastMonitor, and runs it only
 * between the process's ON_START and ON_STOP. Listeners hear only reports that differ from the
 * stored state.
 */
package com.renreria.bamboopapertab.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.state.ConnectionType
import app.state.NetworkMonitor
import app.state.NetworkStateListener
import app.state.NetworkStatusProvider

class AppNetworkMonitor(context: Context) : LifecycleObserver, NetworkStatusProvider {

    private var connected = false
    private var connectionType = ConnectionType.UNDEFINED

    private val listeners = mutableListOf<NetworkStateListener>()

    private val connectivityMonitor: NetworkMonitor =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> NetworkMonitor.NetworkCallbackMonitor(
                    it
                )
                else -> NetworkMonitor.BroadcastMonitor(context, it)
            }
        }

    init {
        // Lifecycle observers must be added on the main thread, so registration is posted and
        // takes effect after the current main-thread message.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    override fun register(listener: NetworkStateListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    override fun isConnected(): Boolean = connected

    override fun getConnectionType(): ConnectionType = connectionType

    override fun unregister(listener: NetworkStateListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppStart() {
        // The stored state starts as disconnected and UNDEFINED, so a first report equal to that
        // notifies nobody.
        connectivityMonitor.start { connected, connectionType ->
            if (this.connected != connected || this.connectionType != connectionType) {
                // lock when notifying to avoid concurrency issues
                synchronized(listeners) {
                    // notify listeners
                    for (i in listeners.indices.reversed()) {
                        // Walking backwards lets a listener unregister itself here, as the lock is
                        // reentrant: with [A,B,C], C leaving at index 2 leaves B next at 1.
                        // Notification happens before the fields update, so isConnected() still
                        // returns the old value inside the callback.
                        listeners[i].onNetworkChanged(connected, connectionType)
                    }
                }
            }

            // always update the new state
            this.connected = connected
            this.connectionType = connectionType
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppStop() {
        connectivityMonitor.stop()
    }

    companion object {
        @Volatile
        private var instance: AppNetworkMonitor? = null

        fun getInstance(context: Context): AppNetworkMonitor =
            instance ?: synchronized(this) {
                instance ?: AppNetworkMonitor(context.applicationContext).also { instance = it }
            }
    }
}
