package network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.state.ConnectionType

/**
 * Maps the platform's network description to a ConnectionType: Wi-Fi and Ethernet count as WIFI
 * (unmetered), mobile data as CELLULAR, anything else or nothing as UNDEFINED.
 */
object NetworkInfoMapper {
    fun fromCapabilities(capabilities: NetworkCapabilities?): ConnectionType = when {
        capabilities == null -> ConnectionType.UNDEFINED
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
        else -> ConnectionType.UNDEFINED
    }

    @Suppress("DEPRECATION")
    fun fromConnectivityManager(connectivityManager: ConnectivityManager): ConnectionType =
        when (connectivityManager.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> ConnectionType.WIFI
            ConnectivityManager.TYPE_MOBILE -> ConnectionType.CELLULAR
            else -> ConnectionType.UNDEFINED
        }
}
