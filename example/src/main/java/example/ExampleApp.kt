/*
 * Sets up the SDK at app start: collector URL from a system property first, then initialize, then
 * a fixed user id.
 */
package example

import android.app.Application
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption

class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        IMQA.setup(IMQAOption(collectorURL = System.getProperty("collector.url", "http://127.0.0.1:4318")))
        IMQA.initialize(this, this)
        IMQA.custom.setupUserId("example-user")
    }
}
