package app.system

/**
 * Holds what OpenTelemetryConfig collects about the device, once per process.
 */
object SystemInfoManager {
    @Volatile var deviceInfo: DeviceInfo? = null
}
