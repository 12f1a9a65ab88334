/*
 * Robolectric tests for crash, ANR and exit-info reporting. The SDK's uncaught-exception handler
 * writes a crash to crash.log in the app's files directory. The next start() reads that file,
 * sends it as a span and a log record, and deletes it. The tests call start() again to act as the
 * next launch, and the ones that raise exceptions first install their own default handler so the
 * SDK's handler has one to pass the exception on to.
 */
package io.ralvotro.sdk

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import io.opentelemetry.proto.trace.v1.Status.StatusCode
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.collector.text
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    @Before
    fun setUp() = start()

    private val crashLog get() = File(app.filesDir, "crash.log")

    @Test
    fun crashIsKeptThenSentAtTheNextStart() {
        var handedOn: Throwable? = null
        // The handler is installed before start() so the SDK wraps it; the assertSame below checks
        // that the crash reaches it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        start()
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn)
        // The message must be stored on a line of its own.
        assertTrue(crashLog.readLines().contains("boom"))

        start()
        flush()
        assertFalse(crashLog.exists())
        val span = spansOfType("crash").single()
        assertEquals(StatusCode.STATUS_CODE_ERROR, span.status.code)
        assertEquals("java.lang.IllegalStateException", span.attr("exception.type"))
        assertEquals("boom", span.attr("exception.message"))
        assertTrue(span.attr("exception.stacktrace")!!.contains("CrashTest"))
        assertEquals(IMQA.getSessionId(), span.attr("session.id"))
        assertEquals(Build.MODEL, span.attr("device.model.identifier"))
        assertTrue(collector.logs.any { it.severityText == "ERROR" && text(it.body) == "boom" })

        // A third start must send nothing more, because the file was deleted after the first send.
        start()
        flush()
        assertEquals(1, spansOfType("crash").size)
    }

    @Test
    fun truncatedLogIsDroppedAndMultiLineMessagesKept() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // Writes a log that ends too early; start() must discard it without sending a span.
        crashLog.writeText("4bf92f3577b34da6a3ce929d0e0e4736\n00f067aa0ba9\n")
        start()
        assertFalse(crashLog.exists())

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom\non two lines"))
        start()
        flush()
        // Picks this test's span by its stack trace, since the collector may already hold other
        // crash spans.
        val span = spansOfType("crash").single { it.attr("exception.stacktrace")!!.contains("truncatedLog") }
        assertEquals("java.lang.IllegalStateException", span.attr("exception.type"))
        assertEquals("boom\non two lines", span.attr("exception.message"))
    }

    @Test
    fun anrGoesTheCrashWayAndIsSentAsAnr() {
        // ANR detection is enabled only for this start() and turned off right after, so the later
        // start() below doesn't switch it on again.
        IMQA.getOption().isANREnabled = true
        start()
        IMQA.getOption().isANREnabled = false
        // The main looper is paused and not idled here, so the watchdog's tick never runs.
        val deadline = System.currentTimeMillis() + 20_000
        while (!(crashLog.exists() && crashLog.readText().contains("ANRError")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
        }
        // Gives the writer time to finish the file after the marker first shows up.
        Thread.sleep(500)
        assertTrue(crashLog.readText().contains("ANRError"))

        start()
        flush()
        assertEquals(1, spansOfType("anr").size)
    }

    @Test
    fun lastExitIsSentWithItsStatus() {
        // Opening an activity first gives the SDK a screen name to attach to the exit span.
        Robolectric.buildActivity(TestActivity::class.java).setup()
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        activityManager.addApplicationExitInfo(app.packageName, 0, ApplicationExitInfo.REASON_ANR, 0)
        start()
        flush()

        val anr = collector.spans.single { it.name == "[Exit Info] ANR 발생으로 애플리케이션 종료" }
        assertEquals(StatusCode.STATUS_CODE_ERROR, anr.status.code)
        assertEquals("exit_info", anr.attr("event.type"))
        assertEquals(IMQA.getSessionId(), anr.attr("previous.session.id"))
        assertEquals("TestActivity", anr.attr("screen.name"))
        assertTrue(collector.logs.any { it.severityText == "INFO" && text(it.body) == anr.name })

        activityManager.addApplicationExitInfo(app.packageName, 0, ApplicationExitInfo.REASON_USER_REQUESTED, 0)
        start()
        flush()
        // A user-requested exit is not an error, so its span status is OK.
        assertEquals(StatusCode.STATUS_CODE_OK, collector.spans.single { it.name == "[Exit Info] USER_REQUESTED" }.status.code)
    }
}
