/*
 * Robolectric tests for lifecycle and WebView handling. Activity and fragment lifecycle callbacks
 * must become spans named render, whose span.type joins the screen name with the state. WebViews
 * must get the session-id script evaluated when a page starts. renderTypes collects those types
 * for one screen in the order the collector received them.
 */
package io.ralvotro.sdk

import android.os.Looper
import android.webkit.WebView
import app.lifecycle.FragmentWebViewClient
import app.lifecycle.WebViewPageClient
import io.ralvotro.sdk.core.IMQA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @Before
    fun setUp() = start()

    private fun renderTypes(screen: String) =
        collector.spans.filter { it.name == "render" && it.attr("screen.name") == screen }.map { it.attr("span.type") }

    @Test
    fun activityStatesBecomeRenderSpans() {
        Robolectric.buildActivity(TestActivity::class.java).setup().pause().stop().destroy()
        flush()

        // Only containment is checked, so extra states or other TestActivity runs in the collector
        // don't break the test.
        val states = listOf("ScreenLoad", "onActivityCreated", "ScreenDisappearing", "Background", "ScreenDestroyed")
        assertTrue(renderTypes("TestActivity").containsAll(states.map { "TestActivity ($it)" }))
    }

    @Test
    fun movingToAnotherActivityKeepsTheAppInTheForeground() {
        flush()
        // The Background spans are counted after a flush, so spans that were already pending are
        // part of the baseline.
        val backgrounds = collector.spans.count { it.attr("span.type")?.endsWith("(Background)") == true }
        // Mirrors a real switch: the first activity pauses, the second comes up, and only then
        // does the first stop, so at least one activity is always started.
        val first = Robolectric.buildActivity(PlainActivity::class.java).setup().pause()
        val second = Robolectric.buildActivity(TestActivity::class.java).setup()
        first.stop()
        flush()

        assertTrue("PlainActivity (ScreenDisappearing)" in renderTypes("PlainActivity"))
        // No new Background span may appear, since the second activity is already started when the
        // first one stops.
        assertEquals(backgrounds, collector.spans.count { it.attr("span.type")?.endsWith("(Background)") == true })
        second.pause().stop()
    }

    @Test
    fun fragmentStatesBecomeRenderSpansOnce() {
        flush()
        // Remembers how many TestFragment types already exist so only this test's types are
        // counted below.
        val earlier = renderTypes("TestFragment").size
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        val fragment = TestFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.widget_frame, fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // Idles the main looper so any callbacks posted by the removal run before the flush.
        shadowOf(Looper.getMainLooper()).idle()
        flush()

        val types = renderTypes("TestFragment").drop(earlier)
        val states = listOf("ScreenLoad", "onFragmentCreated", "onFragmentStarted", "ScreenDestroyed")
        assertTrue(types.containsAll(states.map { "TestFragment ($it)" }))
        // Created and ScreenLoad must each appear once, so a fragment is never reported twice.
        assertEquals(1, types.count { it == "TestFragment (onFragmentCreated)" })
        assertEquals(1, types.count { it == "TestFragment (ScreenLoad)" })
        controller.pause().stop()
    }

    @Test
    fun fragmentsMovingTogetherEachEndTheirOwnStates() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).create()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.widget_frame, TestFragment()).add(android.R.id.widget_frame, OtherFragment()).commitNow()
        // Both fragments are added before start, so they pass through every later state together,
        // and each must still produce its own states.
        controller.start().postCreate(null).resume().visible().pause().stop()
        flush()

        for (screen in listOf("TestFragment", "OtherFragment")) {
            val states = listOf("ScreenLoad", "onFragmentResumed", "ScreenDisappearing")
            assertTrue(renderTypes(screen).containsAll(states.map { "$screen ($it)" }))
        }
    }

    @Test
    fun pageStartSetsTheSessionIdInActivityAndFragmentWebViewsAndLeavesTheAppsSettings() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.widget_frame, TestFragment()).commitNow()
        // The exact script that the page-start handler must evaluate, with the current session id.
        val script = "window.__imqa_session_id = '${IMQA.getSessionId()}'; "

        for ((id, client) in listOf(android.R.id.summary to WebViewPageClient::class, android.R.id.edit to FragmentWebViewClient::class)) {
            val webView = activity.requireViewById<WebView>(id)
            val shadow = shadowOf(webView)
            assertTrue(client.isInstance(shadow.webViewClient))
            // The SDK must leave JavaScript switched off in the app's WebViews.
            assertFalse(webView.settings.javaScriptEnabled)
            shadow.webViewClient.onPageStarted(webView, "http://127.0.0.1/", null)
            assertEquals(script, shadow.lastEvaluatedJavascript)
        }
        // The message WebView must keep a client other than WebViewPageClient.
        assertFalse(shadowOf(activity.requireViewById<WebView>(android.R.id.message)).webViewClient is WebViewPageClient)
        controller.pause().stop()
    }
}
