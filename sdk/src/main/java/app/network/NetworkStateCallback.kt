package app.network

import android.net.ConnectivityManager
import android.net.Network

/**
 * The flag follows the latest event, so losing any matching network sets it false.
 */
class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        NetworkMonitor.connected = true
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        NetworkMonitor.connected = false
    }
}
