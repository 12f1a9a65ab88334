/*
 * Tracks which kind of network the device is on. ConnectivityCallback receives platform network
 * events, maps the capabilities to a ConnectionState and stores it in the shared NetworkStatus on
 * AgentInfo. It then rebuilds AgentInfo.networkInfo from the same capabilities. NetworkStatus
 * answers from the stored state and queries ConnectivityManager only while that state is still
 * UNKNOWN.
 */
package app.monitor.agent.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import io.ralvotro.sdk.core.IMQA

enum class ConnectionState { UNKNOWN, NONE, WIFI, CELLULAR, ETHERNET, VPN }

/**
 * The checks run in order, so VPN over Wi-Fi reports VPN, and Wi-Fi wins over cellular when both
 * transports are present. Null capabilities mean NONE.
 */
fun connectionStateOf(capabilities: NetworkCapabilities?): ConnectionState = when {
    capabilities == null -> ConnectionState.NONE
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> ConnectionState.VPN
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionState.WIFI
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionState.CELLULAR
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionState.ETHERNET
    else -> ConnectionState.UNKNOWN
}

/**
 * The network in use, as ConnectivityCallback last set it.
 */
class NetworkStatus {
    @Volatile private var state = ConnectionState.UNKNOWN

    fun updateState(state: ConnectionState) {
        this.state = state
    }

    /**
     * The state last set or, while that is UNKNOWN, the kind of the active network now.
     */
    fun currentNetwork(): String {
        if (state != ConnectionState.UNKNOWN) return state.name
        val cm = IMQA.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Before API 23 there is no activeNetwork, so the legacy NetworkInfo type name is returned
        // instead of a ConnectionState name. When there is no active network, the result is NONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return cm.activeNetworkInfo?.typeName ?: ConnectionState.NONE.name
        }
        return connectionStateOf(cm.getNetworkCapabilities(cm.activeNetwork)).name
    }
}

/**
 * Keeps AgentInfo.networkStatus and AgentInfo.networkInfo current as networks come and go.
 */
class ConnectivityCallback(private val cm: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = update(cm.getNetworkCapabilities(network))

    override fun onLost(network: Network) = update(null)

    private fun update(capabilities: NetworkCapabilities?) {
        // The state is stored first so that currentNetwork, called below for availableNetwork,
        // returns it instead of querying the active network again.
        AgentInfo.networkStatus.updateState(connectionStateOf(capabilities))
        AgentInfo.networkInfo = NetworkInfo2(
            versionInfo = "API 21+",
            hasWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            hasMobileData = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
            availableNetwork = AgentInfo.networkStatus.currentNetwork(),
            isVpnConnected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        )
    }
}
