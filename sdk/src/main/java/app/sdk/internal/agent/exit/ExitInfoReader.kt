/*
 * Reads the newest process exit that the system recorded for this app and flattens it into a map
 * of named fields. The numeric reason is also given as a name. It needs API 30, where
 * getHistoricalProcessExitReasons exists.
 */
package app.sdk.internal.agent.exit

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import io.ralvotro.sdk.core.IMQA
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExitInfoReader {
    // ApplicationExitInfo.REASON_* in the order of their codes
    private val reasons = listOf(
        "UNKNOWN", "EXIT_SELF", "SIGNALED", "LOW_MEMORY", "CRASH", "CRASH_NATIVE", "ANR",
        "INITIALIZATION_FAILURE", "PERMISSION_CHANGE", "EXCESSIVE_RESOURCE_USAGE", "USER_REQUESTED",
        "USER_STOPPED", "DEPENDENCY_DIED", "OTHER", "FREEZER", "PACKAGE_STATE_CHANGE", "PACKAGE_UPDATED"
    )

    /**
     * The app's last exit as the system recorded it, or an empty map when there is none.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun read(): Map<String, Any?> {
        val context = IMQA.getContext()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Passing pid 0 and a maximum of 1 asks for only the latest exit of any process of the
        // package. An empty history gives an empty map.
        val info = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull()
            ?: return emptyMap()
        // The list index equals the reason code, so code 6 maps to ANR, and a code past the end
        // falls back to UNKNOWN. exit.date uses the default time zone.
        return mapOf(
            "reason.code" to info.reason,
            "reason.message" to reasons.getOrElse(info.reason) { "UNKNOWN" },
            "exit.timestamp" to info.timestamp,
            "exit.date" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(info.timestamp)),
            "process.id" to info.pid,
            "process.name" to info.processName,
            "description" to info.description,
        )
    }
}
