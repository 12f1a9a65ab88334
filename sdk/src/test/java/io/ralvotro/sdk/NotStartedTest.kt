/*
 * Checks that IMQA.initialize starts nothing when no option has been set up, or when the sample
 * rate drops the session. Each case is judged by a log line, a missing session_id.txt and a
 * default crash handler that is not a CrashReporter.
 */
package io.ralvotro.sdk

import app.crash.CrashReporter
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Name order runs initializeBeforeSetupDoesNothing first, so it runs before the other test has
 * called IMQA.setup in this JVM.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class NotStartedTest {
    private fun assertNothingStarted() {
        assertFalse(File(app.filesDir, "session_id.txt").exists())
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() is CrashReporter)
    }

    @Test
    fun initializeBeforeSetupDoesNothing() {
        IMQA.initialize(app, app)
        assertTrue(ShadowLog.getLogsForTag("IMQA").any { it.msg == "Option Not Setup" })
        assertNothingStarted()
    }

    @Test
    fun sampledOutSessionRegistersNothing() {
        // A rate of 0.0 samples out the session, so initialize only logs a skip message.
        IMQA.setup(IMQAOption(collector.url, sampleRate = 0.0))
        IMQA.initialize(app, app)
        assertTrue(ShadowLog.getLogsForTag("IMQA").any { it.msg.startsWith("[IMQA] Event skipped") })
        assertNothingStarted()
    }
}
