package io.ralvotro.sdk.core

import kotlin.random.Random

/**
 * What the app hands to IMQA.setup: the collector's URL, the share of sessions that are sent
 * (1.0 all, 0.0 none) and a switch for each kind of data, all on unless the app turns one off.
 */
class IMQAOption(
    val collectorURL: String,
    val sampleRate: Double = 1.0,
    var sendTelemetry: Boolean = true,
    var isSessionEnabled: Boolean = true,
    var isExitInfoEnabled: Boolean = true,
    var isANREnabled: Boolean = true,
    var isCrashEnabled: Boolean = true,
    var isCPUStatusEnabled: Boolean = true,
    var isMemoryStatusEnabled: Boolean = true,
    var isBatteryInfoEnabled: Boolean = true,
    var isNetworkStatusEnabled: Boolean = true,
    var isDeviceInfoEnabled: Boolean = true,
    var isInfoLogEnabled: Boolean = true,
    var isDebugLogEnabled: Boolean = true,
    var isErrorLogEnabled: Boolean = true,
    var isHttpInstEnabled: Boolean = true,
    var userEventEnabled: Boolean = true,
    var activityLifecycleEnabled: Boolean = true,
    var fragmentLifecycleEnabled: Boolean = true,
) {
    // Drawn once, so IMQA.initialize and ScriptInjector give the same answer for this option.
    private val sampled = Random.nextDouble() < sampleRate

    fun shouldSendEvent(): Boolean = sampled

    fun isUserEventEnabled(): Boolean = userEventEnabled

    fun isActivityLifecycleEnabled(): Boolean = activityLifecycleEnabled

    fun isFragmentLifecycleEnabled(): Boolean = fragmentLifecycleEnabled
}
