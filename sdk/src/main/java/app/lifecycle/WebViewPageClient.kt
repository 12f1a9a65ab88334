/*
 * Client that ActivityLifecycleTracker sets on WebViews; it injects the session script at the
 * start of every page load, so each navigation gets the current session id.
 */
package app.lifecycle

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import app.webview.inject.ScriptInjector

class WebViewPageClient : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("ActivityLifecycle", "onPageStarted: " + url)
        // Inject JavaScript immediately after the page starts loading
        ScriptInjector.injectSessionScript(view)
    }
}
