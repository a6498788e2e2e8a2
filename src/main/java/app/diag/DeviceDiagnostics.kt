/*
 * Reads back the diagnostic values that other code stores in the qlmc_child prefs and turns them
 * into labelled lines. refresh starts a background logcat scan that can store a native crash
 * record, which a later collectLines call then shows.
 */
package app.diag

import android.content.Context
import app.monitor.StartupTask
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The diagnostics footer of the lock and call screens: the last records that the call, Wi-Fi and
 * crash code keep in the "qlmc_child" prefs.
 */
object DeviceDiagnostics {
    /** One line per record present; empty when nothing was recorded. */
    @JvmStatic
    fun collectLines(ctx: Context): List<String> {
        val prefs = ctx.getSharedPreferences("qlmc_child", Context.MODE_PRIVATE)
        val format = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault())
        // A missing or zero timestamp adds nothing, so a record without its time is shown bare.
        fun at(key: String): String {
            val ms = prefs.getLong(key, 0L)
            return if (ms > 0) " (${format.format(Date(ms))})" else ""
        }
        val lines = ArrayList<String>()
        // The order of the lines is fixed: call step, microphone, Wi-Fi, crash, then native crash.
        prefs.getString("lastCallStep", null)?.let { lines.add("Bước gọi: $it" + at("lastCallStepMs")) }
        prefs.getString("lastMicProbe", null)?.let { lines.add("Micro: $it") }
        prefs.getString("lastWifiDiag", null)?.let { lines.add("Wi-Fi: $it") }
        // Only the first line of the crash report is shown, while the native crash shows its last
        // line.
        prefs.getString("lastCrashReport", null)?.let { lines.add("Lỗi gần nhất: " + it.lineSequence().first()) }
        prefs.getString("lastNativeCrash", null)?.let {
            lines.add("Lỗi native" + at("lastNativeCrashMs") + ": " + it.lineSequence().last())
        }
        return lines
    }

    /** Scans logcat for native crashes (StartupTask kind 0) on a background thread. */
    @JvmStatic
    fun refresh(ctx: Context) {
        // The application context is passed so that the thread does not keep a screen's context
        // alive.
        Thread(StartupTask(ctx.applicationContext, 0)).start()
    }
}
