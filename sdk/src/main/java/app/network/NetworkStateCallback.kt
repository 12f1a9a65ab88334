/*
 * Keeps a set of networks from connectivity callbacks, adding on availability and removing on
 * loss, and sets NetworkMonitor.connected on each change.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network

/**
 * The flag stays true while any matching network is still available.
 */
class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    private val networks = mutableSetOf<Network>()

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networks.add(network)
        NetworkMonitor.connected = true
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networks.remove(network)
        // With two networks up and one lost, one remains, so connected stays true.
        NetworkMonitor.connected = networks.isNotEmpty()
    }
}
