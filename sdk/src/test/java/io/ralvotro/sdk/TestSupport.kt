package io.ralvotro.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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

/**
 * An app's screen: a listener-bearing button, a view without text, a WebView, one with the app's own
 * client, and a fragment frame.
 */
class TestActivity : FragmentActivity() {
    var clicks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            addView(Button(context).apply { id = android.R.id.button1; text = "Pay"; setOnClickListener { clicks++ } })
            addView(View(context).apply { id = android.R.id.text1 })
            addView(WebView(context).apply { id = android.R.id.summary })
            addView(WebView(context).apply { id = android.R.id.message; webViewClient = object : WebViewClient() {} })
            addView(FrameLayout(context).apply { id = android.R.id.widget_frame })
        })
    }
}

class TestFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply { id = android.R.id.edit }
}

class OtherFragment : Fragment()

/** A screen that is not a FragmentActivity. */
class PlainActivity : Activity()
