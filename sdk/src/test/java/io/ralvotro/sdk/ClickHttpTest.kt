/*
 * Robolectric tests for click spans and HTTP spans. setUp starts the SDK through the shared
 * start() helper. Clicks go through IMQA.sendClickEvent, and requests go through an OkHttp client
 * with HttpInterceptor against a MockWebServer. Each test then calls flush() and asserts on the
 * spans and log records the collector stub received. tearDown turns telemetry back on because one
 * test switches it off on the shared option.
 */
package io.ralvotro.sdk

import android.view.View
import android.widget.Button
import app.crash.report.SpanManager
import app.monitor.collector.OpenTelemetryConfig
import io.opentelemetry.proto.trace.v1.Status.StatusCode
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.network.interceptor.HttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import shaded.io.opentelemetry.api.trace.Span
import stubs.collector.text
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ClickHttpTest {
    private val server = MockWebServer()
    private val client = OkHttpClient.Builder().addInterceptor(HttpInterceptor()).build()

    @Before
    fun setUp() = start()

    @After
    fun tearDown() {
        IMQA.getOption().sendTelemetry = true
        server.shutdown()
    }

    /**
     * Queues one response with the given status and requests it, so each call consumes exactly the
     * response it queued. It returns the full URL, which the span names embed.
     */
    private fun get(code: Int, path: String): String {
        server.enqueue(MockResponse().setResponseCode(code))
        val url = server.url(path).toString()
        client.newCall(Request.Builder().url(url).build()).execute().close()
        return url
    }

    private fun button(id: Int, text: String) = Button(app).apply { this.id = id; this.text = text }

    @Test
    fun clicksAreNamedByTextAndIdName() {
        IMQA.sendClickEvent(button(android.R.id.button2, "Send"))
        IMQA.sendClickEvent(View(app).apply { id = android.R.id.text2 })
        IMQA.sendClickEvent(View(app))
        val plain = Robolectric.buildActivity(PlainActivity::class.java).setup().get()
        IMQA.sendClickEvent(Button(plain).apply { id = android.R.id.button3; text = "Plain" })
        flush()

        // Expected names: the text and then the id entry name in parentheses when both exist; the
        // id name alone for a textless view; and the numeric View.NO_ID when the view has no id.
        for (name in listOf("Send (button2) [Click]", "text2 [Click]", "${View.NO_ID} [Click]", "Plain (button3) [Click]")) {
            assertEquals("click", collector.spans.single { it.name == name }.attr("action"))
        }
        assertEquals("PlainActivity", collector.spans.single { it.name == "Plain (button3) [Click]" }.attr("screen.name"))
    }

    @Test
    fun wrappedButtonSendsOneClickAndRunsItsOwnListener() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        activity.requireViewById<Button>(android.R.id.button1).performClick()
        flush()

        // TestActivity's button must yield exactly one click span while its own listener still
        // runs once, so wrapping it neither double-reports nor swallows the click.
        assertEquals(1, collector.spans.count { it.name == "Pay (button1) [Click]" })
        assertEquals(1, activity.clicks)
    }

    @Test
    fun requestsBecomeXhrSpansAndFailuresErrors() {
        val ok = get(200, "/ok")
        val failed = get(500, "/failed")
        flush()

        val okSpan = collector.spans.single { it.name == "(GET):$ok" }
        assertEquals("xhr", okSpan.attr("span.type"))
        assertEquals("GET", okSpan.attr("http.method"))
        assertEquals("200", okSpan.attr("http.status.code"))
        assertEquals(ok, okSpan.attr("http.url"))
        // A 500 response still completes the call normally, yet its span is marked ERROR and an
        // ERROR log record with the code is emitted.
        assertEquals(StatusCode.STATUS_CODE_ERROR, collector.spans.single { it.name == "(GET):$failed" }.status.code)
        assertTrue(collector.logs.any { it.severityText == "ERROR" && text(it.body) == "XHR Response Code is 500" })
    }

    @Test
    fun failedAndConcurrentRequestsLeaveNoSpanCurrent() {
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so the connection is refused.
        val refused = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(refused).build()).execute() }
        // Checks that the interceptor closed its span scope even though the call threw.
        assertFalse(Span.current().spanContext.isValid)

        // The first call is answered only after a second one has run through the same interceptor.
        val firstInside = CountDownLatch(1)
        val secondDone = CountDownLatch(1)
        val blocking = client.newBuilder().addInterceptor { chain ->
            if (chain.request().url.encodedPath == "/first") {
                firstInside.countDown()
                secondDone.await(10, TimeUnit.SECONDS)
            }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }.build()
        // Written on the first thread and read only after join(), which orders the write before
        // the read.
        var currentAfterFirst = true
        val first = thread {
            blocking.newCall(Request.Builder().url(server.url("/first")).build()).execute().close()
            currentAfterFirst = Span.current().spanContext.isValid
        }
        // The bounded waits keep the test from hanging if the first call never reaches the
        // interceptor.
        firstInside.await(10, TimeUnit.SECONDS)
        blocking.newCall(Request.Builder().url(server.url("/second")).build()).execute().close()
        secondDone.countDown()
        first.join()
        flush()

        assertEquals(StatusCode.STATUS_CODE_ERROR, collector.spans.single { it.name == "(GET):$refused" }.status.code)
        // The first thread must see no current span after its call, even though another call
        // started and ended on the same interceptor in between.
        assertFalse(currentAfterFirst)
    }

    @Test
    fun requestDuringANetworkClickIsAChildOfTheClick() {
        IMQA.sendClickEvent(button(android.R.id.button3, "Buy"), true)
        val url = get(200, "/buy")
        flush()

        val click = collector.spans.single { it.name == "Buy (button3) [Click]" }
        // Inside a click the span name wraps the URL in parentheses, unlike the plain (GET):url
        // form of requests made outside a click.
        val request = collector.spans.single { it.name == "(GET):($url)" }
        assertEquals(click.spanId, request.parentSpanId)
        // The click's root name must be empty again once the request has been recorded.
        assertEquals("", IMQA.clickRootSpanName)
    }

    @Test
    fun nothingIsSentWithTelemetryOffOrWithoutAnOpenRoot() {
        // With no open root of that name, createChildSpan returns null instead of starting an
        // orphan span.
        assertNull(SpanManager.createChildSpan(OpenTelemetryConfig.requireTracer(), "no such root", "xhr", "orphan"))
        IMQA.getOption().sendTelemetry = false
        IMQA.sendClickEvent(button(android.R.id.button2, "Off"))
        val url = get(200, "/off")
        flush()

        assertTrue(collector.spans.none { it.name == "orphan" || it.name == "Off (button2) [Click]" || it.name.endsWith(url) })
    }
}
