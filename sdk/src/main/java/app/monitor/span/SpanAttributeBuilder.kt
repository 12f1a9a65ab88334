/*
 * Copies session, screen, user and the latest device snapshots from AgentInfo onto an
 * OpenTelemetry span builder, so spans carry whatever MetricsPoller last stored. Any snapshot that
 * has not been written yet is sent as an empty string instead of being left out.
 */
package app.monitor.span

import app.monitor.agent.system.AgentInfo
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.collector.SpanAttributes
import io.ralvotro.sdk.core.IMQA
import shaded.io.opentelemetry.api.trace.SpanBuilder

object SpanAttributeBuilder {
    var clickTraceId: String = ""

    fun applySpanAttributes(
        span: SpanBuilder,
        spanType: String,
    ): SpanBuilder {

        // The setAttribute calls chain on the builder that was passed in and return it, so callers
        // keep building from the returned value. Every snapshot is converted to JSON and read back
        // with optString, so numbers and booleans arrive as strings. CPU contributes only its
        // "user" field, and the carrier name is always empty.
        return span
            .setAttribute(SpanAttributes.SESSION_ID, IMQA.getSessionId())
            .setAttribute(SpanAttributes.SOURCE_ADDRESS, AgentInfo.publicIp)
            .setAttribute(SpanAttributes.SCREEN_NAME, OpenTelemetryConfig.screenName)
            .setAttribute(SpanAttributes.SCREEN_TYPE, OpenTelemetryConfig.screenType)
            .setAttribute(SpanAttributes.SPAN_TYPE, spanType)

            .setAttribute(SpanAttributes.USER_ID, IMQA.custom.userId)
            .setAttribute(SpanAttributes.AREA_CODE, IMQA.custom.areaCode)
            .setAttribute(SpanAttributes.NETWORK_CARRIER_NAME, "")

            .setAttribute(SpanAttributes.DEVICE_BATTERY_LEVEL, AgentInfo.batteryInfo?.toJsonObject()?.optString("level") ?: "")
            .setAttribute(SpanAttributes.DEVICE_BATTERY_CHARGING, AgentInfo.batteryInfo?.toJsonObject()?.optString("isCharging") ?: "")

            .setAttribute(SpanAttributes.APP_CPU_USAGE, AgentInfo.cpuInfo?.toJsonObject()?.optString("user") ?: "")

            .setAttribute(SpanAttributes.DEVICE_MEMORY_TOTAL, AgentInfo.memoryInfo?.toJsonObject()?.optString("totalMemory") ?: "")
            .setAttribute(SpanAttributes.DEVICE_MEMORY_FREE, AgentInfo.memoryInfo?.toJsonObject()?.optString("freeMemory") ?: "")
            .setAttribute(SpanAttributes.APP_MEMORY_ALLOCATED, AgentInfo.memoryInfo?.toJsonObject()?.optString("allocated") ?: "")

            .setAttribute(SpanAttributes.NETWORK_AVAILABLE, AgentInfo.networkInfo?.toJsonObject()?.optString("availableNetwork") ?: "")
            .setAttribute(SpanAttributes.NETWORK_CELLULAR, AgentInfo.networkInfo?.toJsonObject()?.optString("hasMobileData") ?: "")
            .setAttribute(SpanAttributes.NETWORK_WIFI, AgentInfo.networkInfo?.toJsonObject()?.optString("hasWifi") ?: "")
    }
}
