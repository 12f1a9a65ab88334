/*
 * Plain value holders for the heap, battery and network snapshots that AgentInfo keeps. Each one
 * turns itself into a JSONObject whose keys match its property names.
 */
package app.monitor.agent.system

import org.json.JSONObject

/**
 * Java heap figures of this process, in bytes.
 */
data class MemoryInfo(val totalMemory: Long, val maxMemory: Long, val freeMemory: Long, val allocated: Long) {
    fun toJsonObject(): JSONObject = JSONObject()
        .put("totalMemory", totalMemory)
        .put("maxMemory", maxMemory)
        .put("freeMemory", freeMemory)
        .put("allocated", allocated)
}

data class BatteryInfo(val level: String, val isCharging: Boolean) {
    fun toJsonObject(): JSONObject = JSONObject()
        .put("level", level)
        .put("isCharging", isCharging)
}

/**
 * versionInfo marks which API path built the snapshot; ConnectivityCallback always sets it to "API
 * 21+".
 */
data class NetworkInfo2(
    val versionInfo: String,
    val hasWifi: Boolean,
    val hasMobileData: Boolean,
    val availableNetwork: String,
    val isVpnConnected: Boolean,
) {
    fun toJsonObject(): JSONObject = JSONObject()
        .put("versionInfo", versionInfo)
        .put("hasWifi", hasWifi)
        .put("hasMobileData", hasMobileData)
        .put("availableNetwork", availableNetwork)
        .put("isVpnConnected", isVpnConnected)
}
