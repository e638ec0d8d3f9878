/*
 * Watches connectivity and passes (connected, type) pairs to a single callback, through two
 * subclasses: one built on the default-network callback (annotated for Android N) and one built on
 * the CONNECTIVITY_ACTION broadcast. start stores the listener, reports the current state once,
 * synchronously, and only then registers for changes. stop unregisters and clears the callback.
 * The callback-based monitor keeps its own copy of the tracked network, connectivity flag and
 * type, so it can ignore events from other networks and still report the last type when its
 * network is lost.
 */
package app.state

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import network.NetworkInfoMapper

sealed class NetworkMonitor(protected val connectivityManager: ConnectivityManager) {
    /**
     * Starts as a no-op and is reset to one in stop, so an event that arrives after stop reaches
     * no one.
     */
    protected var onChange: NetworkChangeCallback = { _, _ -> }
    abstract fun start(listener: NetworkChangeCallback)
    abstract fun stop()

    @TargetApi(Build.VERSION_CODES.N)
    internal class NetworkCallbackMonitor(connectivityManager: ConnectivityManager) : NetworkMonitor(connectivityManager) {
        private var activeNetwork: Network? = null

        private var currentType: ConnectionType? = null

        private var connected = false

        override fun start(listener: NetworkChangeCallback) {
            onChange = listener
            with(connectivityManager) {
                // Inside with, this name resolves to ConnectivityManager.activeNetwork, the system
                // default network, not the field, so the field has to be assigned through the
                // qualified this.
                val network = activeNetwork
                val networkCapabilities = getNetworkCapabilities(network)
                this@NetworkCallbackMonitor.activeNetwork = network
                // With no active network the capabilities are null, so connected falls back to
                // false.
                connected = networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
                currentType = NetworkInfoMapper.fromCapabilities(networkCapabilities)
                listener(connected, currentType ?: ConnectionType.UNDEFINED)
                // Registering after the snapshot report means the listener gets the initial state
                // before any callback event.
                registerDefaultNetworkCallback(callback)
            }
        }

        // Must follow a start, because unregisterNetworkCallback throws IllegalArgumentException
        // for a callback that is not registered.
        override fun stop() {
            with(connectivityManager) {
                unregisterNetworkCallback(callback)
                onChange = { _, _ ->  }
                this@NetworkCallbackMonitor.activeNetwork = null
                currentType = null
                connected = false
            }
        }

        private val callback = object : ConnectivityManager.NetworkCallback() {

            // Only records which network to track; the listener hears nothing until that network's
            // capabilities arrive.
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                this@NetworkCallbackMonitor.activeNetwork = network
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                // Events for any network other than the tracked one are dropped.
                if (network == activeNetwork) {
                    val newType = NetworkInfoMapper.fromCapabilities(networkCapabilities)
                    connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    currentType = newType
                    onChange(connected, newType)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Losing the tracked network clears it and reports disconnected with its last
                // type, for example (false, WIFI).
                if (network == activeNetwork) {
                    this@NetworkCallbackMonitor.activeNetwork = null
                    connected = false
                    // Reports the last known type of the lost network
                    val lastType = currentType ?: ConnectionType.UNDEFINED
                    currentType = null
                    onChange(false, lastType)
                }
            }
        }
    }

    /**
     * Reads the ConnectivityManager's activeNetworkInfo again on every connectivity broadcast
     * instead of keeping its own state.
     */
    internal class BroadcastMonitor(private val context: Context, connectivityManager: ConnectivityManager) : NetworkMonitor(connectivityManager) {

        private val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        override fun start(listener: NetworkChangeCallback) {
            this.onChange = listener
            // If there is no active network, this counts as disconnected.
            val isConnected = connectivityManager.activeNetworkInfo?.isConnected ?: false
            listener(isConnected, NetworkInfoMapper.fromConnectivityManager(connectivityManager))
            context.registerReceiver(receiver, filter)
        }

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val isConnected = connectivityManager.activeNetworkInfo?.isConnected ?: false
                onChange(isConnected, NetworkInfoMapper.fromConnectivityManager(connectivityManager))
            }
        }

        /**
         * Must follow a start, because unregisterReceiver throws IllegalArgumentException for a
         * receiver that is not registered.
         */
        override fun stop() {
            context.unregisterReceiver(receiver)
            onChange = { _, _ ->  }
        }
    }
}
