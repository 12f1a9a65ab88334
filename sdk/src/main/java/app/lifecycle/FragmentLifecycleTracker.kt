/*
 * Mirrors the activity tracker for the fragments of one FragmentManager. Each handled callback
 * makes the fragment the current screen through OpenTelemetryConfig and adds a child span under a
 * root keyed by screen name plus state. Those roots are opened and closed so that load runs from
 * create to resume and disappearing runs from pause to stop. One instance is registered per
 * FragmentActivity and uses its given tracer for every span. When a fragment view is created,
 * WebViews inside it get a client that injects the session script. It keeps no state of its own
 * and derives no background or foreground.
 */
package app.lifecycle

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import app.crash.report.SpanManager
import app.monitor.collector.OpenTelemetryConfig

import io.ralvotro.sdk.core.IMQA

import shaded.io.opentelemetry.api.trace.Tracer

class FragmentLifecycleTracker(private val tracer: Tracer) : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * Also read by FragmentWebViewClient for its log lines.
     */
    val TAG = "FragmentLifecycle"

    /**
     * Labels match the activity tracker's ScreenState, so a fragment and an activity with the same
     * screen name build the same root span names.
     */
    enum class FragmentScreenState(val label: String) {
        SCREEN_LOAD("ScreenLoad"),
        SCREEN_DISAPPEARING("ScreenDisappearing"),
        SCREEN_DESTROYED("ScreenDestroyed");

        override fun toString(): String {
            return label
        }
    }

    /**
     * Labels form child span names, e.g. "Home (onFragmentStarted)".
     */
    enum class FragmentEvent(val label: String) {
        PRE_ATTACHED("onFragmentPreAttached"),
        ATTACHED("onFragmentAttached"),
        PRE_CREATED("onFragmentPreCreated"),
        CREATED("onFragmentCreated"),
        VIEW_CREATED("onFragmentViewCreated"),
        STARTED("onFragmentStarted"),
        RESUMED("onFragmentResumed"),
        PAUSED("onFragmentPaused"),
        STOPPED("onFragmentStopped"),
        VIEW_DESTROYED("onFragmentViewDestroyed"),
        DESTROYED("onFragmentDestroyed"),
        DETACHED("onFragmentDetached");

        override fun toString(): String {
            return label
        }
    }

    /**
     * Opens the ScreenLoad root that view-created, started and resumed add children to.
     */
    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        Log.d(TAG, "onFragmentCreated:" + f.javaClass.simpleName)

        if(isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            recordEvent(
                true,
                FragmentScreenState.SCREEN_LOAD,
                FragmentEvent.CREATED
            )
        }
    }

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onFragmentViewCreated:" + f.javaClass.simpleName)

        if (isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            recordEvent(
                false,
                FragmentScreenState.SCREEN_LOAD,
                FragmentEvent.VIEW_CREATED,
            )

            // Runs once per view creation, unlike the activity walk on each resume, so a WebView
            // added to this view later is not reached here.
            v.forEachView {
                // Set a custom WebViewClient, but only in place of the default one, and keep the
                // app's JavaScript setting (below API 26 the client can't be read)
                if (it is WebView && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (it.webViewClient?.javaClass ?: WebViewClient::class.java) == WebViewClient::class.java)) {
                    it.webViewClient = FragmentWebViewClient(this)
                }
            }
        }
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        Log.d(TAG, "onFragmentStarted:" + f.javaClass.simpleName)

        if(isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            recordEvent(
                false,
                FragmentScreenState.SCREEN_LOAD,
                FragmentEvent.STARTED
            )
        }
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        Log.d(TAG, "onFragmentResumed:" + f.javaClass.simpleName)

        if(isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            recordEvent(
                false,
                FragmentScreenState.SCREEN_LOAD,
                FragmentEvent.RESUMED,
            )

            // Closes the load root, and also a ScreenDisappearing root left open by a pause that
            // was followed by a resume instead of a stop.
            recordScreenState(FragmentScreenState.SCREEN_LOAD)

            recordScreenState(FragmentScreenState.SCREEN_DISAPPEARING)
        }
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        Log.d(TAG, "onFragmentPaused:" + f.javaClass.simpleName)

        if(isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            // Opens the ScreenDisappearing root that stop closes.
            recordEvent(
                true,
                FragmentScreenState.SCREEN_DISAPPEARING,
                FragmentEvent.PAUSED
            )
        }
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        Log.d(TAG, "onFragmentStopped:" + f.javaClass.simpleName)

        if(isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            recordEvent(
                false,
                FragmentScreenState.SCREEN_DISAPPEARING,
                FragmentEvent.STOPPED
            )

            recordScreenState(FragmentScreenState.SCREEN_DISAPPEARING)
        }
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        Log.d(TAG, "onFragmentViewDestroyed:" + f.javaClass.simpleName)

        if(isFragmentLifecycleEnabled()) {
            OpenTelemetryConfig.setFragmentScreen(f)

            // Opens and at once closes ScreenDestroyed; only view destruction is recorded here.
            recordEvent(
                true,
                FragmentScreenState.SCREEN_DESTROYED,
                FragmentEvent.VIEW_DESTROYED
            )

            recordScreenState(FragmentScreenState.SCREEN_DESTROYED)
        }
    }

    private fun isFragmentLifecycleEnabled(): Boolean {
        return IMQA.getOption().isFragmentLifecycleEnabled()
    }

    /**
     * Same naming as the activity tracker: screen "Home" with PAUSED gives root "Home
     * (ScreenDisappearing)" and child type "Home (onFragmentPaused)".
     */
    private fun recordEvent(isRootSpan: Boolean, state: FragmentScreenState, event: FragmentEvent) {
        val predefineScreen = "${OpenTelemetryConfig.screenName} (${state.label})"
        val eventName = "${OpenTelemetryConfig.screenName} (${event.label})"

        if(isRootSpan) {
            // Open a new root span for this screen state
            SpanManager.createRootSpan(
                tracer = tracer,
                rootSpanName = predefineScreen,
                name = "render",
                spanType = predefineScreen
            )
        }

        SpanManager.endChildSpan(
            predefineScreen,
            SpanManager.createChildSpan(
                tracer = tracer,
                rootSpanName = predefineScreen,
                name = "render",
                spanType = eventName
            )
        )
    }

    /**
     * Ends the root named as recordEvent built it, so the same screen must still be current.
     */
    private fun recordScreenState(screenLifeCycle: FragmentScreenState) {
        val predefineScreen = "${OpenTelemetryConfig.screenName} (${screenLifeCycle.label})"
        SpanManager.endRootSpan(predefineScreen)
    }

    /**
     * Has no container cut-off, because the fragment's own view is the root of the walk.
     */
    private fun View.forEachView(configure: (View) -> Unit) {
        configure(this)
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                getChildAt(i).forEachView(configure)
            }
        }
    }
}
