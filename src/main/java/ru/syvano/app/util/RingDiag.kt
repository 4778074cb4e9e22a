package ru.syvano.app.util

import android.content.Context
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.CrashLogBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostics of call ringing: a thread-safe ring buffer of the last log lines, uploaded through
 * api/log-crash by flush() off the calling thread.
 */
object RingDiag {
    /**
     * Once a line goes past 200, the oldest is dropped, so the buffer never holds more than 200
     * lines.
     */
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()
    /**
     * Upload runs on IO. SupervisorJob keeps one failed upload from cancelling the scope for later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside synchronized(lines).
     */
    private val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    @Volatile private var api: MilanaApi? = null
    @Volatile private var appId: String = ""

    fun attach(ctx: Context, api: MilanaApi) {
        this.api = api
        appId = ctx.packageName
    }

    fun log(msg: String) {
        Log.d("RingDiag", msg)
        synchronized(lines) {
            lines.addLast("${time.format(Date())} $msg")
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    /** Sends the buffered lines and empties the buffer; lines stay buffered until an api is attached. */
    fun flush() {
        val api = api ?: return
        val text = synchronized(lines) {
            // This return leaves flush itself, so nothing is sent when the buffer is empty.
            if (lines.isEmpty()) return
            // The buffer is emptied before the upload, so lines from a failed upload are not sent
            // again.
            lines.joinToString("\n").also { lines.clear() }
        }
        scope.launch {
            try {
                api.logCrash(CrashLogBody(stack = "RingDiag\n$text", device = "${Build.MANUFACTURER} ${Build.MODEL} $appId"))
            } catch (e: Exception) {
                Log.w("RingDiag", "flush failed: ${e.message}")
            }
        }
    }
}
