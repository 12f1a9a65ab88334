/*
 * Reads the crash record left in crash.log under the app's files directory and turns it into an
 * OpenTelemetry span and a matching log record. sendCrashReport parses the file's fixed line
 * layout and restores the recorded user id on IMQA.custom. It then builds an error-status span
 * stamped at the crash time, with device, battery, memory and network attributes from AgentInfo.
 * Last, it emits an ERROR log record that carries that span's trace and span ids. The tracer from
 * OpenTelemetryConfig.requireTracer must be ready before the call, and the file is removed, so a
 * record is read at most once.
 */
package app.crash.report

import android.content.Context
import android.util.Log
import app.monitor.agent.system.AgentInfo
import app.logging.OtelLogger
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.collector.SpanAttributes
import io.ralvotro.sdk.core.IMQA
import java.io.File
import java.io.FileReader
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import shaded.io.opentelemetry.api.logs.Severity
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.StatusCode

/**
 * Holds no state; CRASH_TAG serves as the Android log tag and also as the TAG attribute on the
 * emitted record.
 */
object CrashLogSender {

    private const val CRASH_TAG = "CrashLogManager"

    /**
     * The span argument is used only for its context in the empty-file debug message; it is not
     * set as the parent of the crash span.
     */
    fun sendCrashReport(context: Context, span: Span?) {
        var spanType: String?
        val exceptionType: String?
        val exceptionMessage: String?
        val exceptionStacktrace: String?
        val traceId: String?
        val spanId: String?
        var sessionId: String?
        var screenName: String?
        var screenType: String?
        var userId: String?
        val crashFile = File(context.filesDir, "crash.log")

        // With no file, nothing was recorded, so the call returns without touching the user id or
        // the tracer.
        if (!crashFile.exists()) {
            OtelLogger.debug(CRASH_TAG, "File Not Exist", null)
            return
        }

        // use closes the reader even when reading throws.
        val lines = FileReader(crashFile).use { it.readLines() }
        if (lines.isEmpty()) {
            OtelLogger.debug(CRASH_TAG, "File Empty", span?.spanContext)
            return
        }
        // Deleted before the lines are parsed, so a malformed file is not read again on every start.
        crashFile.delete()

        // Layout precondition: at least 11 lines, where indexes 0 to 10 are fixed fields and the
        // rest is stacktrace. A shorter file throws IndexOutOfBoundsException, and a non-numeric
        // lines[2] or lines[8] throws NumberFormatException, after the file is already deleted.
        val parentTraceId = lines[0]
        val parentSpanId = lines[1]
        // Parsed as a byte only; the value itself is not used
        lines[2].toByte()
        val traceState = lines[3]
        sessionId = lines[4]
        screenName = lines[5]
        screenType = lines[6]
        userId = lines[7]
        // Epoch milliseconds, reused as the span start, the span end and the log timestamp.
        val crashTimeMillis = lines[8].toLong()
        val cpuJson = lines[9]

        // Written URL-encoded, so a message with line breaks stays on its one line.
        exceptionMessage = URLDecoder.decode(lines[10], "UTF-8")
        // Everything from index 11 onward is rejoined with newlines, so a file of exactly 11 lines
        // gives an empty stacktrace.
        exceptionStacktrace = lines.drop(11).joinToString("\n")
        IMQA.custom.setupUserId(userId)
        Log.i(
            "error",
            "sessionId:after:$sessionId"
        )

        // Example: a first line "java.lang.IllegalStateException: boom" gives
        // "java.lang.IllegalStateException". With no colon anywhere, the whole stacktrace becomes
        // the type and the span name.
        exceptionType = exceptionStacktrace.substringBefore(":")
        // The ANR check looks at the decoded message, not at the type; every other message is
        // reported as "crash".
        spanType = if (exceptionMessage.contains("ANRError")) "anr" else "crash"

        val eventName: String = exceptionType
        // Each device attribute falls back to an empty string when its AgentInfo section is null,
        // and toJsonObject is called once per attribute. USER_ID reads IMQA.custom.userId after
        // setupUserId was given the id from the file.
        val crashSpan = OpenTelemetryConfig.requireTracer()
            .spanBuilder(eventName)
            .setAttribute(SpanAttributes.SESSION_ID, sessionId)
            .setStartTimestamp(crashTimeMillis, TimeUnit.MILLISECONDS)
            .setAttribute(SpanAttributes.SOURCE_ADDRESS, AgentInfo.publicIp)
            .setAttribute(SpanAttributes.SCREEN_NAME, screenName)
            .setAttribute(SpanAttributes.SCREEN_TYPE, screenType)
            .setAttribute(SpanAttributes.SPAN_TYPE, spanType)
            .setAttribute(SpanAttributes.USER_ID, IMQA.custom.userId)
            .setAttribute(SpanAttributes.AREA_CODE, IMQA.custom.areaCode)
            .setAttribute(
                SpanAttributes.DEVICE_ID,
                AgentInfo.deviceInfo?.toJsonObject()?.optString("deviceId", "") ?: ""
            )
            .setAttribute(
                SpanAttributes.DEVICE_MANUFACTURER,
                AgentInfo.deviceInfo?.toJsonObject()?.optString("manufacturer", "") ?: ""
            )
            .setAttribute(
                SpanAttributes.DEVICE_BRAND,
                AgentInfo.deviceInfo?.toJsonObject()?.optString("brand", "") ?: ""
            )
            .setAttribute(
                SpanAttributes.DEVICE_MODEL_IDENTIFIER,
                AgentInfo.deviceInfo?.toJsonObject()?.optString("model", "") ?: ""
            )
            .setAttribute(SpanAttributes.NETWORK_CARRIER_NAME, "")
            .setAttribute(
                SpanAttributes.DEVICE_BATTERY_LEVEL,
                AgentInfo.batteryInfo?.toJsonObject()?.optString("level") ?: ""
            )
            .setAttribute(
                SpanAttributes.DEVICE_BATTERY_CHARGING,
                AgentInfo.batteryInfo?.toJsonObject()?.optString("isCharging") ?: ""
            )
            .setAttribute(
                SpanAttributes.APP_CPU_USAGE,
                AgentInfo.cpuInfo?.toJsonObject()?.optString("user") ?: ""
            )
            .setAttribute(
                SpanAttributes.DEVICE_MEMORY_TOTAL,
                AgentInfo.memoryInfo?.toJsonObject()?.optString("totalMemory") ?: ""
            )
            .setAttribute(
                SpanAttributes.DEVICE_MEMORY_FREE,
                AgentInfo.memoryInfo?.toJsonObject()?.optString("freeMemory") ?: ""
            )
            .setAttribute(
                SpanAttributes.APP_MEMORY_ALLOCATED,
                AgentInfo.memoryInfo?.toJsonObject()?.optString("allocated") ?: ""
            )
            .setAttribute(
                SpanAttributes.NETWORK_AVAILABLE,
                AgentInfo.networkInfo?.toJsonObject()?.optString("availableNetwork") ?: ""
            )
            .setAttribute(
                SpanAttributes.NETWORK_CELLULAR,
                AgentInfo.networkInfo?.toJsonObject()?.optString("hasMobileData") ?: ""
            )
            .setAttribute(
                SpanAttributes.NETWORK_WIFI,
                AgentInfo.networkInfo?.toJsonObject()?.optString("hasWifi") ?: ""
            )
            // Crash/ANR exception details
            .setAttribute(SpanAttributes.EXCEPTION_TYPE, exceptionType)
            .setAttribute(SpanAttributes.EXCEPTION_MESSAGE, exceptionMessage)
            .setAttribute(SpanAttributes.EXCEPTION_STACKTRACE, exceptionStacktrace)
            .startSpan()
            .setStatus(StatusCode.ERROR)

        // The ids are read from the started span so that the log record below points at it.
        traceId = crashSpan.spanContext.traceId
        spanId = crashSpan.spanContext.spanId

        val severity = Severity.ERROR

        // The buckets follow the OpenTelemetry severity-number ranges; Severity.ERROR has number
        // 17, so this yields "ERROR".
        val severityText = when (severity.severityNumber) {
            1, 2, 3, 4 -> "TRACE"
            5, 6, 7, 8 -> "DEBUG"
            9, 10, 11, 12 -> "INFO"
            13, 14, 15, 16 -> "WARN"
            17, 18, 19, 20 -> "ERROR"
            21, 22, 23, 24 -> "FATAL"
            else -> "Unknown"
        }


        Log.e(CRASH_TAG, "type:$exceptionType")

        Log.e(CRASH_TAG, "severityText:$severityText")
        Log.e(CRASH_TAG, "stacktrace:$exceptionStacktrace")

        Log.e(CRASH_TAG, "traceId:$traceId")
        Log.e(CRASH_TAG, "spanId:$spanId")
        Log.e(CRASH_TAG, "date:$crashTimeMillis")
        // Captured before the restored user id is cleared
        val recordUserId = IMQA.custom.userId
        // Resets the id that was set from the file, while recordUserId still carries it into the
        // log record below.
        if (IMQA.custom.userId.isNotEmpty()) {
            IMQA.custom.setupUserId("")
        }
        // Emit crash log record linked to the crash span
        OtelLogger.recordBuilder
            ?.setSeverity(severity)
            ?.setSeverityText(severityText)
            ?.setBody(exceptionMessage)
            ?.setAttribute(SpanAttributes.TAG, CRASH_TAG)
            ?.setAttribute(SpanAttributes.SESSION_ID, sessionId)
            ?.setAttribute(SpanAttributes.USER_ID, recordUserId)
            ?.setAttribute(SpanAttributes.AREA_CODE, IMQA.custom.areaCode)
            ?.setAttribute(SpanAttributes.TRACE_ID, traceId)
            ?.setAttribute(SpanAttributes.SPAN_ID, spanId)
            ?.setAttribute(SpanAttributes.LOG_EXCEPTION_TYPE, exceptionType)
            ?.setAttribute(SpanAttributes.LOG_EXCEPTION_MESSAGE, exceptionMessage)
            ?.setAttribute(SpanAttributes.LOG_EXCEPTION_STACKTRACE, exceptionStacktrace)
            ?.setAttribute(SpanAttributes.LOG_SCREEN_NAME, screenName)
            ?.setTimestamp(crashTimeMillis, TimeUnit.MILLISECONDS)
            ?.emit()
        // Ending at the start timestamp gives the span zero duration. The span is ended even when
        // recordBuilder is null and no record was emitted.
        crashSpan.end(crashTimeMillis, TimeUnit.MILLISECONDS)
    }
}
