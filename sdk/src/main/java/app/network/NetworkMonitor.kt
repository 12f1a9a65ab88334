/*
 * Tracks whether the device has working internet and reports VPN use. register chooses the
 * listening mechanism by API level: a connectivity broadcast receiver below API 23, and an
 * internet-capability network callback from API 23 on. hasInternet runs its one-packet ping only
 * after ConnectivityManager reports the active network connected, so true needs both checks.
 * updateConnected stores that result in the shared connected flag, which the receiver also writes.
 */
package app.network

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.io.IOException

object NetworkMonitor {
    /**
     * Assigned only on the pre-API-23 path of register; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver // 브로드캐스트 리시버

    /**
     * Starts false; NetworkChangeReceiver and updateConnected overwrite it.
     */
    var connected: Boolean = false

    fun register(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            networkChangeReceiver = NetworkChangeReceiver()
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkChangeReceiver, intentFilter)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = NetworkRequest.Builder()
            var networkCallback = NetworkStateCallback()
            // The request matches only networks that have the internet capability.
            cm.registerNetworkCallback(
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networkCallback
            )
            hasInternet(context)
        }
    }

    fun updateConnected(context: Context): Boolean {
        connected = hasInternet(context)
        return connected
    }

    /**
     * 인터넷 여부
     * @return true 인터넷 연결됨
     */
    fun hasInternet(context: Context): Boolean {
        // 우선 Connected 되어있는지 확인한다.
        val connected: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            // From API 23 the network must also be validated by the system; a null active network
            // or null capabilities gives false.
            cm.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
            } == true

        } else {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            activeNetwork?.isConnected == true
        }
        // 연결되어있다면 핑 테스트를 진행한다.
        var connectedInternet: Boolean
        if (connected) {
            try {
                // The ping target comes from the imqa.ping.address system property when it is set,
                // otherwise from the built-in default.
                val ipAddress = System.getProperty("imqa.ping.address", "8.8.8.8")
                val pingProcess = Runtime.getRuntime().exec("/system/bin/ping -c 1 $ipAddress")
                // waitFor blocks the calling thread until ping exits. Exit code 0 means a reply
                // came back; any other code, IOException or InterruptedException yields false.
                val returnVal = pingProcess.waitFor()
                pingProcess.destroy()
                connectedInternet = returnVal == 0
            } catch (e: IOException) {
                e.printStackTrace();
                connectedInternet = false
            } catch (e: InterruptedException) {
                e.printStackTrace();
                connectedInternet = false
            }
        } else {
            connectedInternet = false
        }
        return connectedInternet
    }

    object SystemFlagUtil {
        /**
         * Whether the active network runs through a VPN.
         */
        fun isVpnActive(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 the legacy network type is compared; from API 23 the active
                // network's transports are checked, and no active network gives false.
                return cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_VPN
            }
            return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }
}
