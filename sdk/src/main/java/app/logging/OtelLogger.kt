/*
 * Mirrors SDK log calls to Android logcat and, when the matching flag from IMQA.getOption() is on,
 * also emits an OpenTelemetry log record. Each of info, debug and error writes to logcat first and
 * unconditionally, and only then gates the export on its own flag. Exported records carry the tag,
 * the session id, the user id, the area code and, when a SpanContext is passed, its trace and span
 * ids, so a log can be matched to its trace. Every record gets a fresh builder through
 * recordBuilder, so the OpenTelemetry config must be set up before any call whose flag is on.
 */
package app.logging

import android.util.Log
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.collector.SpanAttributes
import io.ralvotro.sdk.core.IMQA
import shaded.io.opentelemetry.api.logs.Severity
import shaded.io.opentelemetry.api.trace.SpanContext
import java.util.Date
import java.util.concurrent.TimeUnit

object OtelLogger {
    /**
     * A new builder on each use, so every record keeps only its own attributes.
     * OpenTelemetryConfig.openTelemetry and its logsBridge must already be set, or the !! throws.
     */
    val recordBuilder get() = OpenTelemetryConfig.openTelemetry!!.logsBridge!!.loggerBuilder("imqa-sdk-android").build().logRecordBuilder()
    /**
     * The logcat line is written even when isInfoLogEnabled is off; the flag only skips the
     * export.
     */
    fun info(tag: String, message: String, context: SpanContext?) {
        val option = IMQA.getOption()
        Log.i(tag, message)
        if (option.isInfoLogEnabled) {
            val severity = Severity.INFO
            // Short text name for the OpenTelemetry severity number
            val severityText = when (severity.severityNumber) {
                1, 2, 3, 4 -> "TRACE"
                5, 6, 7, 8 -> "DEBUG"
                // Severity.INFO has severity number 9, so this branch gives "INFO".
                9, 10, 11, 12 -> "INFO"
                13, 14, 15, 16 -> "WARN"
                17, 18, 19, 20 -> "ERROR"
                21, 22, 23, 24 -> "FATAL"
                else -> "Unknown"
            }
            recordBuilder?.setAttribute(SpanAttributes.TAG, tag)
                ?.setAttribute(SpanAttributes.SESSION_ID, IMQA.getSessionId())
                ?.setAttribute(SpanAttributes.USER_ID, IMQA.custom.userId)
                ?.setAttribute(SpanAttributes.AREA_CODE, IMQA.custom.areaCode)
                ?.setAttribute(SpanAttributes.TRACE_ID, context?.traceId?:"")
                ?.setAttribute(SpanAttributes.SPAN_ID, context?.spanId?:"")
                ?.setBody(message)
                ?.setSeverityText(severityText)
                ?.setSeverity(severity)
                ?.setTimestamp(Date().time, TimeUnit.MILLISECONDS)
                ?.emit()
        }
    }

    /**
     * Follows the same flow as info but is gated on isDebugLogEnabled. Severity.DEBUG has number
     * 5, so severityText becomes "DEBUG".
     */
    fun debug(tag: String, message: String, context: SpanContext?) {
        val option = IMQA.getOption()
        Log.d(tag, message)
        if (option.isDebugLogEnabled) {
            val severity = Severity.DEBUG
            // Short text name for the OpenTelemetry severity number
            val severityText = when (severity.severityNumber) {
                1, 2, 3, 4 -> "TRACE"
                5, 6, 7, 8 -> "DEBUG"
                9, 10, 11, 12 -> "INFO"
                13, 14, 15, 16 -> "WARN"
                17, 18, 19, 20 -> "ERROR"
                21, 22, 23, 24 -> "FATAL"
                else -> "Unknown"
            }
            recordBuilder.setAttribute(SpanAttributes.TAG, tag)
                ?.setAttribute(SpanAttributes.SESSION_ID, IMQA.getSessionId())
                ?.setAttribute(SpanAttributes.USER_ID, IMQA.custom.userId)
                ?.setAttribute(SpanAttributes.AREA_CODE, IMQA.custom.areaCode)
                ?.setAttribute(SpanAttributes.TRACE_ID, context?.traceId?:"")
                ?.setAttribute(SpanAttributes.SPAN_ID, context?.spanId?:"")
                ?.setBody(message)
                ?.setSeverityText(severityText)
                ?.setSeverity(severity)
                ?.setTimestamp(Date().time, TimeUnit.MILLISECONDS)
                ?.emit()
        }
    }

    /**
     * Unlike info and debug, the record also carries the exception type, the message and the stack
     * trace. The message fills both the body and the exception-message attribute, and
     * Severity.ERROR (number 17) maps to "ERROR".
     */
    fun error(tag: String, message: String, e: Throwable?, context: SpanContext?) {
        val option = IMQA.getOption()
        // Throwable.toString() is the class name, then ": " and the message. So
        // "java.lang.IllegalStateException: bad" gives "java.lang.IllegalStateException". With no
        // message the whole name is kept, and a null e gives "null".
        val exceptionType = e.toString().substringBefore(":")
        val severity = Severity.ERROR
        // Short text name for the OpenTelemetry severity number
        val severityText = when (severity.severityNumber) {
            1, 2, 3, 4 -> "TRACE"
            5, 6, 7, 8 -> "DEBUG"
            9, 10, 11, 12 -> "INFO"
            13, 14, 15, 16 -> "WARN"
            17, 18, 19, 20 -> "ERROR"
            21, 22, 23, 24 -> "FATAL"
            else -> "Unknown"
        }
        // These three logcat lines are written before the isErrorLogEnabled check, so they are
        // written whatever its value.
        Log.e(tag, "type:${exceptionType}")
        Log.e(tag, "severityText:${severityText}")
        Log.e(tag, "stacktrace:${e}")

        if (option.isErrorLogEnabled) {
            recordBuilder?.setAttribute(SpanAttributes.TAG, tag)
                ?.setAttribute(SpanAttributes.SESSION_ID, IMQA.getSessionId())
                ?.setAttribute(SpanAttributes.USER_ID, IMQA.custom.userId)
                ?.setAttribute(SpanAttributes.AREA_CODE, IMQA.custom.areaCode)
                ?.setAttribute(SpanAttributes.TRACE_ID, context?.traceId?:"")
                ?.setAttribute(SpanAttributes.SPAN_ID, context?.spanId?:"")
                ?.setAttribute(SpanAttributes.EXCEPTION_TYPE, exceptionType)
                ?.setAttribute(SpanAttributes.EXCEPTION_MESSAGE, message)
                ?.setAttribute(SpanAttributes.STACKTRACE, e?.stackTraceToString()?:"")
                ?.setBody(message)
                ?.setSeverityText(severityText)
                ?.setSeverity(severity)
                ?.setTimestamp(Date().time, TimeUnit.MILLISECONDS)
                ?.emit()
        }
    }
}
