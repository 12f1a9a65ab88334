/*
 * Samples CPU, heap memory, battery and network state in a coroutine loop and stores each result
 * in the shared AgentInfo fields, which SpanAttributeBuilder later copies onto spans. Each
 * category is gated by an IMQA option that is read again on every pass, so turning an option on or
 * off takes effect within one five-second interval. The network section picks one of three
 * strategies by API level. The only state kept between passes is the connectivity callback
 * registered on API 21–22.
 */
package app.monitor.collector

import app.monitor.agent.system.AgentInfo
import app.monitor.agent.system.ConnectionState
import app.monitor.agent.system.ConnectivityCallback
import app.monitor.agent.system.CpuInfo
import app.monitor.agent.system.CpuInfoReader
import app.monitor.agent.system.MemoryInfo
import app.monitor.agent.system.BatteryInfo
import app.monitor.agent.system.NetworkInfo2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import app.network.NetworkMonitor
import io.ralvotro.sdk.core.IMQA
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object MetricsPoller {

    // The callback registered by the last pass on API 21–22, unregistered by the next one.
    private var connectivityCallback: ConnectivityCallback? = null

    /**
     * Returns only after the scope stops being active. The loop check and the cancellable delay at
     * the end of each pass are the points where cancellation ends it.
     */
    suspend fun poll(scope: CoroutineScope) {
        while (scope.isActive) {
            if (IMQA.getOption().isCPUStatusEnabled) {
                // A new reader is built from the IMQA context on every pass and is handed this
                // process's own pid as a string.
                val cpuInfoReader = CpuInfoReader(IMQA.getContext())
                val now = System.currentTimeMillis()
                // On any exception the fallback stores an all-zero CpuInfo, so a failed read
                // replaces the previous snapshot instead of leaving stale values in AgentInfo.
                val cpuInfo = try {
                    cpuInfoReader.readCpuInfo(android.os.Process.myPid().toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    CpuInfo(0f, 0f, 0f, 0f, 0f)
                }
                // The timing covers only the read or its fallback and goes only to the debug log.
                val elapsedTime = System.currentTimeMillis() - now
                AgentInfo.cpuInfo = cpuInfo
                Log.d("fetchCpuInfo","elapsedTime:$elapsedTime")
            }

            if (IMQA.getOption().isMemoryStatusEnabled) {
                if (IMQA.getOption().isMemoryStatusEnabled) {
                    val total = Runtime.getRuntime().totalMemory()
                    val max = Runtime.getRuntime().maxMemory()
                    val free = Runtime.getRuntime().freeMemory()
                    // Used heap is total minus free, taken from fresh Runtime calls. For example,
                    // total 64 MB and free 16 MB give allocated 48 MB. maxMemory is the ceiling
                    // the heap may grow to, not current use.
                    val used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()

                    AgentInfo.memoryInfo = MemoryInfo(
                        totalMemory = total,
                        maxMemory = max,
                        freeMemory = free,
                        allocated = used
                    )
                }
            }

            if (IMQA.getOption().isBatteryInfoEnabled) {
                if (IMQA.getOption().isBatteryInfoEnabled) {
                    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

                    // Passing a null receiver returns the current sticky battery broadcast without
                    // registering anything, so there is nothing to unregister later.
                    val batteryStatus = IMQA.getContext().registerReceiver(null, intentFilter)

                    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                    // For example, level 45 and scale 100 give 45.0, which is stored as the string
                    // "45.0%".
                    val batteryPct = level.toFloat() / scale * 100

                    val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    // Only the CHARGING status counts, so a FULL or DISCHARGING battery, or a
                    // missing status, yields false.
                    val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    AgentInfo.batteryInfo = BatteryInfo(
                        level = "${batteryPct}%",
                        isCharging = isCharging
                    )
                }
            }

            if (IMQA.getOption().isNetworkStatusEnabled) {
                // Read once per pass and shared by the reset below and by the currentNetwork()
                // reads in the branches.
                val networkStatus = AgentInfo.networkStatus

                if (IMQA.getOption().isNetworkStatusEnabled) {
                    // 1. Initialize empty NetworkInfo
                    AgentInfo.networkInfo = NetworkInfo2(
                        versionInfo = "",
                        hasWifi = false,
                        hasMobileData = false,
                        availableNetwork = "",
                        isVpnConnected = false
                    )

                    // 2. Reset the connection state
                    networkStatus.updateState(ConnectionState.UNKNOWN)

                    // 3. Get system connectivity manager
                    val cm = IMQA.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                    // On API 23 and above, and below 21, the empty placeholder is replaced within
                    // the same pass. On API 21–22 this method leaves the placeholder in place.
                    when {
                        // ------------------------------------------------------------------------
                        // MARSHMALLOW (API 23) AND ABOVE: Use getNetworkCapabilities
                        // ------------------------------------------------------------------------
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                            val activeNetwork = cm.activeNetwork
                            val capabilities = cm.getNetworkCapabilities(activeNetwork)

                            // Comparing with true turns a null capabilities object, which occurs
                            // when there is no active network, into false for both transports.
                            val hasWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                            val hasMobile = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                            val isVpn = NetworkMonitor.SystemFlagUtil.isVpnActive(IMQA.getContext())

                            // Update Data
                            AgentInfo.networkInfo = NetworkInfo2(
                                versionInfo = "API 23+",
                                hasWifi = hasWifi,
                                hasMobileData = hasMobile,
                                availableNetwork = networkStatus.currentNetwork(),
                                isVpnConnected = isVpn
                            )
                        }

                        // ------------------------------------------------------------------------
                        // LOLLIPOP (API 21-22): Register Callback
                        // ------------------------------------------------------------------------
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                            val request = NetworkRequest.Builder().build()
                            // On this API range, state is not read here. ConnectivityCallback is
                            // registered with a default request instead, in place of the last one.
                            connectivityCallback?.let { cm.unregisterNetworkCallback(it) }
                            connectivityCallback = ConnectivityCallback(cm)
                            // Unregistering the previous callback first keeps at most one callback
                            // from this object registered at a time. The not-null assertion holds
                            // because the private field was assigned on the line before.
                            cm.registerNetworkCallback(request, connectivityCallback!!)
                        }

                        // ------------------------------------------------------------------------
                        // OLD (API < 21): Use activeNetworkInfo
                        // ------------------------------------------------------------------------
                        else -> {
                            // activeNetworkInfo is null when there is no default network. In that
                            // case both transport flags come out false.
                            val activeInfo = cm.activeNetworkInfo

                            val isConnected = activeInfo?.isConnected == true
                            val hasWifi = activeInfo?.type == ConnectivityManager.TYPE_WIFI
                            val hasMobile = activeInfo?.type == ConnectivityManager.TYPE_MOBILE
                            val isVpn = NetworkMonitor.SystemFlagUtil.isVpnActive(IMQA.getContext())


                            AgentInfo.networkInfo = NetworkInfo2(
                                versionInfo = "API < 21",
                                hasWifi = hasWifi,
                                hasMobileData = hasMobile,
                                availableNetwork = networkStatus.currentNetwork(),
                                isVpnConnected = isVpn
                            )
                        }
                    }
                }
            }

            // Poll every 5 seconds
            delay(5000L)
        }
    }

}
