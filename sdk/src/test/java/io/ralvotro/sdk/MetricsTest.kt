/*
 * Robolectric tests for device metrics, network tracking, log records and the user id. After
 * start(), a background poller fills AgentInfo, and click spans and the resource must carry those
 * values. The network tests drive NetworkStateCallback and NetworkChangeReceiver by hand and read
 * NetworkMonitor.connected. clickSpan sends one click and returns its span after a flush.
 */
package io.ralvotro.sdk

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.widget.Button
import app.logging.OtelLogger
import app.monitor.agent.system.AgentInfo
import app.monitor.agent.system.CpuInfo
import app.monitor.agent.system.CpuInfoReader
import app.network.NetworkChangeReceiver
import app.network.NetworkMonitor
import app.network.NetworkStateCallback
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.collector.attributes
import stubs.collector.text

@RunWith(RobolectricTestRunner::class)
class MetricsTest {
    @Before
    fun setUp() = start()

    private fun clickSpan(text: String): io.opentelemetry.proto.trace.v1.Span {
        IMQA.sendClickEvent(Button(app).apply { id = android.R.id.button1; this.text = text })
        flush()
        return collector.spans.single { it.name == "$text (button1) [Click]" }
    }

    @Test
    fun spansAndResourceCarryTheDevice() {
        // Robolectric's process id is 0, so the poller's CPU read fails and it goes on with zeros.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until networkInfo's versionInfo reads API 23+, taken as the sign
        // that a poll has run, so the asserts below see filled values.
        while (AgentInfo.networkInfo?.versionInfo != "API 23+" && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(CpuInfo(0f, 0f, 0f, 0f, 0f), AgentInfo.cpuInfo)

        val span = clickSpan("Probe")
        assertEquals("0.0", span.attr("app.cpu.usage"))
        assertTrue(span.attr("device.memory.total")!!.toLong() > 0)
        assertEquals("100.0%", span.attr("device.battery.level"))
        assertEquals("CELLULAR", span.attr("network.available"))
        assertEquals("true", span.attr("network.cellular"))
        val resource = attributes(collector.resources.last().attributesList)
        assertEquals("Android", resource["os.name"])
        assertEquals(Build.VERSION.RELEASE, resource["os.version"])
        assertEquals(Build.MODEL, resource["device.model.identifier"])

        // "self" makes the path /proc/self/stat, which on a Linux host reads the test JVM's own
        // process, so here the read succeeds.
        val cpu = CpuInfoReader(app).readCpuInfo("self")
        assertEquals(cpu.user + cpu.system, cpu.total)
        // User and system are shares of all cores since the process began, so their sum stays
        // between 0 and 100.
        assertTrue(cpu.total in 0f..100f)
    }

    @Test
    fun connectedFollowsTheNetwork() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val callback = connectivity.networkCallbacks.filterIsInstance<NetworkStateCallback>().single()
        // Two networks with distinct ids, so the callback must track each one separately.
        val wifi = ShadowNetwork.newInstance(7)
        val cellular = ShadowNetwork.newInstance(8)
        callback.onAvailable(wifi)
        assertTrue(NetworkMonitor.connected)
        callback.onAvailable(cellular)
        callback.onLost(wifi)
        // Losing Wi-Fi while cellular is still up keeps connected true; only losing the last
        // network clears it.
        assertTrue(NetworkMonitor.connected)
        callback.onLost(cellular)
        assertFalse(NetworkMonitor.connected)

        // The broadcast path reads the active NetworkInfo, so a connected Wi-Fi info turns
        // connected on and null turns it off.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        NetworkChangeReceiver().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(NetworkMonitor.connected)
        connectivity.setActiveNetworkInfo(null)
        NetworkChangeReceiver().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertFalse(NetworkMonitor.connected)
        assertFalse(NetworkMonitor.hasInternet(app))
    }

    @Test
    fun logRecordsFollowTheirSwitches() {
        val option = IMQA.getOption()
        // Each level is emitted once with its switch on and once with it off; only the records
        // emitted with the switch on may arrive.
        for (on in listOf(true, false)) {
            option.isInfoLogEnabled = on
            option.isDebugLogEnabled = on
            option.isErrorLogEnabled = on
            OtelLogger.info("info", "info $on", null)
            OtelLogger.debug("debug", "debug $on", null)
            OtelLogger.error("error", "error $on", IllegalStateException("e"), null)
        }
        // The switches are restored before the flush, so records must be dropped at emit time, not
        // at export.
        option.isInfoLogEnabled = true
        option.isDebugLogEnabled = true
        option.isErrorLogEnabled = true
        flush()

        // Keyed by body text, such as "info true", which is unique per record.
        val records = collector.logs.associateBy { text(it.body) }
        for ((level, severity) in listOf("info" to "INFO", "debug" to "DEBUG", "error" to "ERROR")) {
            assertEquals(severity, records.getValue("$level true").severityText)
            assertEquals(IMQA.getSessionId(), records.getValue("$level true").attr("session.id"))
            // Records emitted earlier in the batch keep their own attributes.
            assertEquals(level, records.getValue("$level true").attr("tag"))
            // Only the error record carries exception.type, taken from the exception passed to
            // OtelLogger.error.
            assertEquals(level == "error", records.getValue("$level true").attr("exception.type") != null)
            assertFalse("$level false" in records)
        }
    }

    @Test
    fun userIdGoesOnSpansAndLogRecords() {
        IMQA.custom.setupUserId("u-1")
        OtelLogger.info("T", "with user", null)
        assertEquals("u-1", clickSpan("User").attr("user.id"))
        assertEquals("u-1", collector.logs.single { text(it.body) == "with user" }.attr("user.id"))
        // Resets the user id, since custom is shared and the value would otherwise carry into
        // later tests.
        IMQA.custom.setupUserId("")
    }
}
