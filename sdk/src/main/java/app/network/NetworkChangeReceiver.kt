/*
 * Sets NetworkMonitor.connected from the legacy active network info on each connectivity
 * broadcast; NetworkMonitor.register installs it only below API 23.
 */
package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class NetworkChangeReceiver : BroadcastReceiver() {
    /**
     * 네트워크 연결 상태 변경 사항을 수신하는 리시버
     */
    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A missing active network counts as disconnected.
        val isConnected = activeNetwork?.isConnectedOrConnecting == true
        NetworkMonitor.connected = isConnected
    }
}
