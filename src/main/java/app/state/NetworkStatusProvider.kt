/*
 * Contract for registering and unregistering listeners and for querying current connectivity and
 * connection type.
 */
package app.state

interface NetworkStatusProvider {
    fun register(listener: NetworkStateListener)
    fun isConnected(): Boolean
    fun getConnectionType(): ConnectionType
    fun unregister(listener: NetworkStateListener)
}
