package app.state

/**
 * What a NetworkMonitor reports on each change: whether a network is connected, and its transport.
 */
typealias NetworkChangeCallback = (connected: Boolean, type: ConnectionType) -> Unit
