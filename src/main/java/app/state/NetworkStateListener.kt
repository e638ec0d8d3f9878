/*
 * Single-method listener for connectivity changes; because it is a fun interface, a lambda can be
 * passed for it.
 */
package app.state

fun interface NetworkStateListener {
    fun onNetworkChanged(connected: Boolean, type: ConnectionType)
}
