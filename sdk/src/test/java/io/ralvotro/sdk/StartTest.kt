/*
 * Starts the SDK against the collector and checks the session it reports. It then checks that a
 * second initialize is refused, and that one after resetInitialized logs no errors.
 */
package io.ralvotro.sdk

import android.util.Log
import app.crash.CrashReporter
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initializeStartsASessionAndSendsItsSpan() {
        // An empty block keeps the option's own ANR setting instead of start's default, which
        // turns ANR off.
        start { }
        // Spans are batched, so without flush the session span may not yet be at the collector.
        flush()

        val sessionId = File(app.filesDir, "session_id.txt").readText()
        assertEquals(IMQA.getSessionId(), sessionId)
        val session = collector.spans.single { it.name == "New Session Started" }
        assertEquals(sessionId, session.attr("session.id"))
        assertEquals("session", session.attr("span.type"))
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReporter)

        IMQA.initialize(app, app)
        assertTrue(ShadowLog.getLogsForTag("IMQA").any { it.msg == "IMQA is already initialized." })

        IMQA.resetInitialized()
        IMQA.initialize(app, app)
        assertTrue(ShadowLog.getLogsForTag("IMQA").none { it.type == Log.ERROR })
    }
}
