/*
 * Builds a one-activity demo screen in code. It has a button that reports a network click and then
 * fetches a URL through an OkHttp client carrying the SDK's HttpInterceptor. It also has a
 * container that hosts a fragment whose view is a JavaScript-enabled WebView. The views get
 * framework ids so that ExampleHost can find them.
 */
package example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.network.interceptor.HttpInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : FragmentActivity() {
    private val client = OkHttpClient.Builder().addInterceptor(HttpInterceptor()).build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val button = Button(this).apply {
            id = android.R.id.button1
            text = "Load"
            setOnClickListener { view ->
                IMQA.sendClickEvent(view, true)
                val url = System.getProperty("example.url", "http://127.0.0.1:4318/")
                // The call is synchronous: execute() blocks the click handler until the response
                // arrives, and close() releases the connection.
                client.newCall(Request.Builder().url(url).build()).execute().close()
            }
        }
        val container = FragmentContainerView(this).apply { id = android.R.id.widget_frame }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(container)
        })
        // The fragment is added only on first creation, because after a recreate the fragment
        // manager restores it itself, and adding it again would stack a second WebFragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(container.id, WebFragment()).commitNow()
        }
    }
}

class WebFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply { id = android.R.id.summary; settings.javaScriptEnabled = true }
}
