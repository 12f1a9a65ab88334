package app.monitor.agent.system

import app.system.DeviceInfo
import app.system.SystemInfoManager

/**
 * The SDK's version and the latest snapshots of the device that MetricsPoller takes; span code
 * reads them from here.
 */
object AgentInfo {
    const val version = "1.0.3"
    val publicIp: String = ""

    @Volatile var cpuInfo: CpuInfo? = null
    @Volatile var memoryInfo: MemoryInfo? = null
    @Volatile var batteryInfo: BatteryInfo? = null
    @Volatile var networkInfo: NetworkInfo2? = null
    val networkStatus = NetworkStatus()

    // Collected once at initialize by OpenTelemetryConfig.
    val deviceInfo: DeviceInfo? get() = SystemInfoManager.deviceInfo
}
