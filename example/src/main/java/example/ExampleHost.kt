package example

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

/**
 * Does the host's part for the example app: Robolectric creates the app, and this drives one
 * activity through what a user and a WebView engine would do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = ExampleApp::class)
class ExampleHost {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        val webView = activity.requireViewById<WebView>(android.R.id.summary)
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://127.0.0.1/", null)
        println("WebView evaluated: ${shadowOf(webView).lastEvaluatedJavascript}")

        activity.requireViewById<Button>(android.R.id.button1).performClick()

        controller.pause().stop()
        controller.restart().resume()  // restart starts the activity, as on a device
        controller.pause().stop().destroy()

        // Spans are batched for up to 5 s; the main looper keeps running so that nothing looks
        // like an ANR meanwhile.
        repeat(14) {
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

fun main() {
    val result = JUnitCore().run(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
