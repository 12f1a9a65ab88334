package io.ralvotro.sdk

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.monitor.collector.OpenTelemetryConfig
import io.opentelemetry.proto.logs.v1.LogRecord
import io.opentelemetry.proto.trace.v1.Span
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import shaded.io.opentelemetry.sdk.OpenTelemetrySdk
import stubs.collector.Collector
import stubs.collector.attributes
import java.util.concurrent.TimeUnit

/** One collector stand-in for the test class's JVM (surefire forks one per class). */
val collector by lazy { Collector() }

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Starts the SDK as an app does, on this test's Application. IMQA keeps the first option of the
 * JVM; later calls start it again, as the SDK allows after resetInitialized.
 */
fun start(configure: IMQAOption.() -> Unit = { isANREnabled = false }) {
    IMQA.setup(IMQAOption(collector.url).apply(configure))
    IMQA.resetInitialized()
    IMQA.initialize(app, app)
}

/** Exports what the SDK has batched, so that it reaches the collector now. */
fun flush() {
    val sdk = OpenTelemetryConfig.openTelemetry as OpenTelemetrySdk
    sdk.sdkTracerProvider.forceFlush().join(10, TimeUnit.SECONDS)
    sdk.sdkLoggerProvider.forceFlush().join(10, TimeUnit.SECONDS)
}

fun Span.attr(key: String): String? = attributes(attributesList)[key]

fun LogRecord.attr(key: String): String? = attributes(attributesList)[key]

fun spansOfType(type: String) = collector.spans.filter { it.attr("span.type") == type }
