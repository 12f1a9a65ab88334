/*
 * Writes the current session id into a WebView's window object, and a deactivated flag when events
 * are not to be sent. It uses evaluateJavascript on API 19 and later and a javascript: URL before
 * that.
 */
package app.webview.inject

import android.os.Build
import android.util.Log
import android.webkit.WebView

import io.ralvotro.sdk.core.IMQA

object ScriptInjector {

    fun injectSessionScript(webView: WebView) {
        val sessionScript = "window.__imqa_session_id = '${IMQA.getSessionId()}';"

        val deactivatedScript = if(!IMQA.getOption().shouldSendEvent()) {
            "window.__imqa_deactivated = true;"
        } else {
            ""
        }

        // Example: id "s1" with sending off gives "window.__imqa_session_id = 's1';
        // window.__imqa_deactivated = true;"; with sending on, the second part is empty and leaves
        // a trailing space.
        val scriptToInject = "$sessionScript $deactivatedScript"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(scriptToInject) {
                Log.d("JavaScriptInjector", "Data injected into WebView scriptToInject : $scriptToInject")
            }
        } else {
            // Fallback for older versions
            webView.loadUrl("javascript:$scriptToInject")
            Log.d("JavaScriptInjector", "Data injected into WebView using loadUrl for API < 19")
        }
    }
}
