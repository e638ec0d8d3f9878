package app.state

/**
 * Exposes current network state and lets listeners subscribe to changes.
 */
interface NetworkStatusProvider {
    fun register(listener: NetworkStateListener)
    val isConnected : Boolean
    val connectionType: ConnectionType
    fun unregister(listener: NetworkStateListener)
}
