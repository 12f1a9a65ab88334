/*
 * Records app crashes before handing them on to the previous uncaught-exception handler. It always
 * logs the throwable first. When the crash option is on, it starts a root span with error status
 * that carries the message and stack trace, and makes that span current. It then appends a
 * line-based record to crash.log in the app's files directory, built from that span's context and
 * the session, screen, user, time and CPU data. Delegation to the wrapped handler runs last,
 * whether or not anything was recorded.
 */
package app.crash

import android.util.Log
import app.monitor.collector.OpenTelemetryConfig
import app.monitor.collector.SpanAttributes
import app.monitor.agent.system.AgentInfo
import app.monitor.span.SpanAttributeBuilder
import io.ralvotro.sdk.core.IMQA
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.URLEncoder
import java.util.Date
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.StatusCode

/**
 * defaultHandler is the handler that was in place before; if it is null, nothing runs after the
 * crash is recorded.
 */
class CrashReporter(private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // 예외 로그 기록
        Log.e("IMQAExceptionHandler", "Uncaught exception in thread: ${thread.name}", throwable)

        // When crash reporting is off, no span or file record is made, and control goes straight
        // to the delegation below.
        if(IMQA.getOption().isCrashEnabled) {
            // 새로운 span을 현재 span으로 설정
            val builder = OpenTelemetryConfig.tracer
                .spanBuilder(throwable.message.toString())
            // A null message becomes the text "null", both as the span name and as the attribute.
            // setNoParent makes the span start its own trace, whatever span was current at crash
            // time.
            val crashSpan = SpanAttributeBuilder.applySpanAttributes(builder,"crash")
                .setAttribute(SpanAttributes.EXCEPTION_MESSAGE,throwable.message.toString())
                .setAttribute(SpanAttributes.EXCEPTION_STACKTRACE,throwable.stackTraceToString())
                .setNoParent() // 부모 span이 없도록 설정
                .startSpan()
                .setStatus(StatusCode.ERROR)
            // 현재 span으로 설정
            crashSpan.makeCurrent()

            // 파일에 예외 내용 저장
            val file = File(IMQA.getContext().filesDir, "crash.log")
            // This reads back the span that was just made current, so the trace and span ids
            // written below are the crash span's own.
            val currentSpan = Span.current()
            Log.i("error","sessionId:before:${IMQA.getSessionId()}")
            try {
                // One record per crash, appended. Its lines are trace id, span id, flags, trace
                // state, session, screen name, screen type, user id, epoch millis, cpu JSON,
                // URL-encoded message, then a multi-line stack trace.
                FileWriter(file, true).use { writer ->
                    writer
                        .appendLine(currentSpan.spanContext.traceId)
                        .appendLine(currentSpan.spanContext.spanId)
                        .appendLine(currentSpan.spanContext.traceFlags.asByte().toString())
                        .appendLine(currentSpan.spanContext.traceState.toString())
                        .appendLine(IMQA.getSessionId())
                        .appendLine(if (OpenTelemetryConfig.screenName.isNullOrBlank()) "noscreen" else OpenTelemetryConfig.screenName)
                        .appendLine(if (OpenTelemetryConfig.screenType.isNullOrBlank()) "noscreen" else OpenTelemetryConfig.screenType)
                        .appendLine(IMQA.custom.userId)
                        .appendLine(Date().time.toString())
                        .appendLine(AgentInfo.cpuInfo?.toJsonObject().toString())
                        .appendLine(URLEncoder.encode(throwable.message.toString(), "UTF-8"))
                        .appendLine(throwable.stackTraceToString())
                    writer.flush()
                }
            } catch (e: IOException) {
                // A write failure is only logged, so the default handler still runs. Only
                // IOException is caught here.
                Log.e("IMQAExceptionHandler", "Failed to write exception to file", e)
            }

        }

        // 기본 핸들러로 다시 전달
        defaultHandler?.uncaughtException(thread, throwable)
    }

}
