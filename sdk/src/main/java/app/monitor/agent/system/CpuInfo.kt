package app.monitor.agent.system

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Per-cent shares of all cores that the process has used since it started.
 */
data class CpuInfo(val user: Float, val system: Float, val childUser: Float, val childSystem: Float, val total: Float) {
    fun toJsonObject(): JSONObject = JSONObject()
        .put("user", user)
        .put("system", system)
        .put("childUser", childUser)
        .put("childSystem", childSystem)
        .put("total", total)
}

class CpuInfoReader(private val context: Context) {
    /**
     * Reads the process's CPU times from /proc/<pid>/stat and the time since boot from
     * /proc/uptime, both readable by an app. Throws when either can't be read or parsed.
     */
    fun readCpuInfo(pid: String): CpuInfo {
        // The command name may hold spaces, so fields are counted after its closing parenthesis:
        // index 0 is field 3 (state), 11-14 are utime, stime, cutime and cstime, 19 is starttime.
        val fields = File("/proc/$pid/stat").readText().substringAfterLast(')').trim().split(' ')
        val uptimeTicks = File("/proc/uptime").readText().substringBefore(' ').toDouble() * CLOCK_TICKS
        val elapsedTicks = (uptimeTicks - fields[19].toLong()) * Runtime.getRuntime().availableProcessors()
        fun percent(index: Int) = (fields[index].toLong() * 100 / elapsedTicks).toFloat()
        val user = percent(11)
        val system = percent(12)
        return CpuInfo(user, system, percent(13), percent(14), user + system)
    }

    private companion object {
        // USER_HZ, the unit of the times in /proc
        const val CLOCK_TICKS = 100.0
    }
}
