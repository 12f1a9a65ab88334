/*
 * Turns each activity lifecycle callback into tracing spans. Every callback first makes the
 * activity the current screen through OpenTelemetryConfig, then records a child span under a root
 * span keyed by screen name plus state. Create, pause and destroy open new roots, while resume,
 * stop and destroy close them. A count of started activities gives the app's background and
 * foreground transitions, which get their own roots. Activities that host fragments get a
 * FragmentLifecycleTracker, and on resume WebViews outside fragment containers get a client that
 * injects the session script. The counters are unsynchronized and rely on Android delivering
 * lifecycle callbacks on the main thread.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView

import app.crash.report.SpanManager
import app.monitor.collector.OpenTelemetryConfig

import io.ralvotro.sdk.core.IMQA

object ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Labels become part of root span names, e.g. "Main (ScreenLoad)"; toString returns the label.
     */
    enum class ScreenState(val label: String) {
        SCREEN_LOAD("ScreenLoad"),
        SCREEN_DISAPPEARING("ScreenDisappearing"),
        SCREEN_DESTROYED("ScreenDestroyed"),
        BACKGROUND("Background"),
        FOREGROUND("Foreground");

        override fun toString(): String {
            return label
        }
    }

    /**
     * Labels form child span names; recordEvent interpolates $event, so toString must keep
     * returning the label.
     */
    enum class ActivityEvent(val label: String) {
        ON_ACTIVITY_CREATED("onActivityCreated"),
        ON_ACTIVITY_STARTED("onActivityStarted"),
        ON_ACTIVITY_RESUMED("onActivityResumed"),
        ON_ACTIVITY_PAUSED("onActivityPaused"),
        ON_ACTIVITY_STOPPED("onActivityStopped"),
        ON_ACTIVITY_DESTROYED("onActivityDestroyed"),
        ON_APP_BACKGROUND("Background"),
        ON_APP_FOREGROUND("Foreground");

        override fun toString(): String {
            return label
        }
    }

    /**
     * Set when the started count reaches zero and cleared by the next start; starting false means
     * the first start of the process records no Foreground span.
     */
    private var inBackground = false

    // Activities started and not yet stopped; the app is in the background only when none is left.
    private var startedActivities = 0

    /**
     * Opens the ScreenLoad root that started and resumed add children to and that resume closes.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("ActivityLifecycle", "onActivityCreated:" + activity.javaClass.simpleName)

        if(isLifecycleEnabled()) {
            OpenTelemetryConfig.setActivityScreen(activity)

            recordEvent(true, ScreenState.SCREEN_LOAD, ActivityEvent.ON_ACTIVITY_CREATED)
        }

        // Runs whatever the lifecycle option says, since the fragment tracker checks its own
        // option; registration is recursive, so child fragments are tracked too, and the tracer is
        // taken at this point.
        if (activity is FragmentActivity) {
            val fragmentLifecycleTracker = FragmentLifecycleTracker(OpenTelemetryConfig.requireTracer())
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleTracker, true)
        }

    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityStarted:" + activity.javaClass.simpleName)

        if (isLifecycleEnabled()) {
            // Example: A starts (1), B starts (2), A stops (1, still foreground), B stops (0,
            // background).
            startedActivities++
            OpenTelemetryConfig.setActivityScreen(activity)

            recordEvent(
                false,
                ScreenState.SCREEN_LOAD,
                ActivityEvent.ON_ACTIVITY_STARTED,
            )

            // Only the first start after the count hit zero records Foreground; its root is opened
            // and closed at once, marking the moment with one child span.
            if(inBackground) {
                inBackground = false

                Log.d("ActivityLifecycle", "App is in the foreground")
                if (isLifecycleEnabled()) {
                    recordEvent(
                        true,
                        ScreenState.FOREGROUND,
                        ActivityEvent.ON_APP_FOREGROUND,

                    )

                    recordScreenState(ScreenState.FOREGROUND)
                }

            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityResumed:" + activity.javaClass.simpleName)

        if(IMQA.getOption().isUserEventEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            IMQA.setActivityEventListener(activity)
        }

        if(isLifecycleEnabled()) {
            OpenTelemetryConfig.setActivityScreen(activity)

            recordEvent(
                false,
                ScreenState.SCREEN_LOAD,
                ActivityEvent.ON_ACTIVITY_RESUMED,
            )

            // Closes the load root opened at create, so it spans create to resume; the
            // ScreenDisappearing close ends a root left open by a pause that was followed by a
            // resume rather than a stop.
            recordScreenState(ScreenState.SCREEN_LOAD)

            recordScreenState(ScreenState.SCREEN_DISAPPEARING)
        }

        // The app's own JavaScript setting and WebViewClient stay; only a WebView on the default
        // client (below API 26 the client can't be read) gets the session script.
        val rootView = activity.window.decorView
        // Walks the whole decor tree on every resume, so WebViews added since the last resume are
        // reached; on API 26+ one that already has WebViewPageClient fails the class check and
        // keeps it.
        rootView.forEachView {
            if (it is WebView && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (it.webViewClient?.javaClass ?: WebViewClient::class.java) == WebViewClient::class.java)) {
                it.webViewClient = WebViewPageClient()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityPaused:" + activity.javaClass.simpleName)

        if(isLifecycleEnabled()) {
            // A fragment may have set its own screen since this activity resumed.
            OpenTelemetryConfig.setActivityScreen(activity)

            // Opens the ScreenDisappearing root, closed by the stop below or by the next resume.
            recordEvent(
                true,
                ScreenState.SCREEN_DISAPPEARING,
                ActivityEvent.ON_ACTIVITY_PAUSED
            )
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityStopped:" + activity.javaClass.simpleName)

        if(isLifecycleEnabled()) {
            // The next activity may have set its own screen by now.
            OpenTelemetryConfig.setActivityScreen(activity)

            recordEvent(
                false,
                ScreenState.SCREEN_DISAPPEARING,
                ActivityEvent.ON_ACTIVITY_STOPPED
            )

            recordScreenState(ScreenState.SCREEN_DISAPPEARING)

            // The decrement happens before the compare, so the activity whose stop brings the
            // count to zero is the one that records Background.
            if (--startedActivities > 0) return

            inBackground = true;
            Log.d("ActivityLifecycle", "App is in the background")
            if (isLifecycleEnabled()) {
                recordEvent(
                    true,
                    ScreenState.BACKGROUND,
                    ActivityEvent.ON_APP_BACKGROUND
                )

                recordScreenState(ScreenState.BACKGROUND)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("ActivityLifecycle", "onActivityDestroyed:" + activity.javaClass.simpleName)

        if(isLifecycleEnabled()) {
            OpenTelemetryConfig.setActivityScreen(activity)

            // Opens and at once closes its ScreenDestroyed root, so destroy shows up as a single
            // marked moment.
            recordEvent(
                true,
                ScreenState.SCREEN_DESTROYED,
                ActivityEvent.ON_ACTIVITY_DESTROYED
            )

            recordScreenState(ScreenState.SCREEN_DESTROYED)
        }
    }

    private fun isLifecycleEnabled(): Boolean {
        return IMQA.getOption().isActivityLifecycleEnabled()
    }

    /**
     * Both names come from whatever screen name was set last, so callers set the screen first; the
     * child span is created and ended at once. Example: screen "Main", SCREEN_DISAPPEARING and
     * ON_ACTIVITY_PAUSED give root "Main (ScreenDisappearing)" and child type "Main
     * (onActivityPaused)".
     */
    private fun recordEvent(isRootSpan: Boolean?, state: ScreenState, event: ActivityEvent) {
        val predefineScreen = "${OpenTelemetryConfig.screenName} (${state.label})"
        val eventName = "${OpenTelemetryConfig.screenName} ($event)"

        if (isRootSpan == true) {
            // Open a new root span for this screen state
            SpanManager.createRootSpan(
                tracer = OpenTelemetryConfig.requireTracer(),
                rootSpanName = predefineScreen,
                name = "render",
                spanType = predefineScreen
            )
        }

        SpanManager.endChildSpan(
            predefineScreen,
            SpanManager.createChildSpan(
                tracer = OpenTelemetryConfig.requireTracer(),
                rootSpanName = predefineScreen,
                name = "render",
                spanType = eventName
            )
        )
    }

    /**
     * Ends the root whose name matches the one recordEvent built, so the same screen name must be
     * current as when that root was opened.
     */
    private fun recordScreenState(screenLifeCycle: ScreenState) {
        val predefineScreen = "${OpenTelemetryConfig.screenName} (${screenLifeCycle.label})"
        SpanManager.endRootSpan(predefineScreen)
    }

    /**
     * Depth-first, parent before children; a FragmentContainerView cuts off its whole subtree.
     */
    private fun View.forEachView(configure: (View) -> Unit) {
        if (this is FragmentContainerView) {
            // Handled separately by FragmentLifecycleTracker
            return
        }

        configure(this)
        if (this is ViewGroup) {
            for (i in 0 until childCount) {
                getChildAt(i).forEachView(configure)
            }
        }
    }
}
