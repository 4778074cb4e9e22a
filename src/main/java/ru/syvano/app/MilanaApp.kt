/*
 * Application entry point: after Hilt injects the API and preferences, it installs a crash handler
 * that appends stack traces to a local file. On background IO coroutines it then uploads saved
 * crash entries and recent crash or ANR exit records, and registers the FCM push token with the
 * server. Every upload needs a session id, read from the cache or from the preferences flow;
 * without one nothing is sent and the crash file stays for a later start. Diagnostics and the
 * crash handler are set up before the background work starts. lastExitInfoTs is shared by all
 * exit-info passes in one process.
 */
package ru.syvano.app

import android.app.Application
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.CrashLogBody
import ru.syvano.app.data.model.PushBody
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.RingDiag

@HiltAndroidApp
class MilanaApp : Hilt_MilanaApp() {

    @Inject lateinit var api: MilanaApi
    @Inject lateinit var prefs: PrefsManager

    // lastExitInfoTs отсеивает записи ApplicationExitInfo, уже отправленные
    // в пределах текущего процесса.
    companion object {
        /**
         * Volatile because IO coroutines write it and later passes read it; zero means nothing was
         * sent yet, so the first pass uploads every matching record.
         */
        @Volatile private var lastExitInfoTs: Long = 0L
    }

    override fun onCreate() {
        // Hilt injects api and prefs here, so both are usable only after this call.
        super.onCreate()
        RingDiag.attach(this, api)
        setupCrashHandler()
        // Кэш sid прогреваем фоном (IO).
        CoroutineScope(Dispatchers.IO).launch { prefs.initSidCache() }
        // Runs alongside the sid warm-up; if the cache is still empty, the uploads fall back to
        // reading the preferences flow.
        flushNativeExitInfos()
        flushCrashLogs()
        RingDiag.flush()
        setupFCM()
    }

    /**
     * Читает ApplicationExitInfo (нативный краш, краш, ANR) и фоном отправляет
     * на сервер причину, статус, importance процесса, описание и начало трейса.
     */
    private fun flushNativeExitInfos() {
        // ApplicationExitInfo exists only from API 30, so older devices skip exit-info reporting
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        CoroutineScope(Dispatchers.IO).launch {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
            // Called by reflection with the package name, pid 0 meaning any process, and at most 3
            // records.
            val infos = am.javaClass
                .getMethod("getHistoricalProcessExitReasons",
                           String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(am, packageName, 0, 3) as? List<android.app.ApplicationExitInfo> ?: return@launch
            // The records come newest first, so each is compared with the value from before this
            // pass, not with the newer one just sent.
            val sentUpTo = lastExitInfoTs
            for (info in infos) {
                val r = info.reason
                if (r != android.app.ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    r != android.app.ApplicationExitInfo.REASON_CRASH &&
                    r != android.app.ApplicationExitInfo.REASON_ANR) continue
                val ts = info.timestamp
                if (ts <= sentUpTo) continue          // уже отправляли
                // Example: with sentUpTo 100 and records at 300, 200, 50, the first two are sent,
                // the field ends at 300 and 50 is skipped.
                lastExitInfoTs = maxOf(lastExitInfoTs, ts)
                val sb = StringBuilder()
                sb.append("EXITINFO reason=").append(reasonName(r))
                sb.append(" status=").append(info.status)
                sb.append(" importance=").append(info.importance)
                info.description?.takeIf { it.isNotBlank() }?.let { sb.append(" desc=").append(it) }
                // The trace is cut to 6000 characters; the whole message is cut again to 8000 on
                // upload.
                info.traceInputStream?.use { sb.append("\n").append(it.reader().buffered().readText().take(6000)) }
                uploadExitInfo(sb.toString())
            }
        } catch (e: Exception) {
            Log.w("MilanaApp", "exit info flush failed: ${e.message}")
        }
        }
    }

    private suspend fun uploadExitInfo(stack: String) {
        try {
            // runBlocking stalls this IO thread until the flow gives its first value, or null if
            // it ends empty.
            val sid = prefs.cachedSid ?: runBlocking { prefs.sid.firstOrNull() }
            // The timestamp was already recorded before this call, so a record dropped here is not
            // retried within this process.
            if (sid.isNullOrEmpty()) return   // без сессии не отправляем
            api.logCrash(CrashLogBody(stack.take(8000), "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"))
            Log.w("MilanaApp", "exit info uploaded reason=" + stack.take(60))
        } catch (e: Exception) {
            Log.w("MilanaApp", "exit info upload failed: ${e.message}")
        }
    }

    private fun reasonName(r: Int) = when (r) {
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        android.app.ApplicationExitInfo.REASON_CRASH -> "CRASH"
        android.app.ApplicationExitInfo.REASON_ANR -> "ANR"
        else -> "reason_$r"
    }

    private fun setupCrashHandler() {
        val def = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler still runs after the log is written, so the usual crash handling is
        // kept.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try { appendCrash(android.util.Log.getStackTraceString(ex)) } catch (_: Exception) {}
            def?.uncaughtException(thread, ex)
        }
    }

    /**
     * Writes synchronously because the process is about to terminate, and any failure is swallowed
     * so it cannot mask the original exception.
     */
    private fun appendCrash(stack: String) {
        try {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val f = File(filesDir, "crash.log")
            val prev = if (f.exists()) f.readText() else ""
            // Храним только последние 300 000 символов лога.
            val next   = prev + "\n===== $ts =====\n" + stack
            // Example: 299,990 stored characters plus a 500-character entry keep only the newest
            // 300,000, so the oldest entry may be cut mid-text.
            f.writeText(next.takeLast(300_000))
        } catch (_: Exception) {}
    }

    /** Отправляет накопленные логи крашей на сервер фоном и удаляет файл. */
    private fun flushCrashLogs() {
        CoroutineScope(Dispatchers.IO).launch { try {
            val f = File(filesDir, "crash.log")
            if (!f.exists()) return@launch
            // Токен — из кэша (cachedSid); если кэш пуст, читаем из prefs.
            val sid = prefs.cachedSid ?: runBlocking { prefs.sid.firstOrNull() }
            // Without a session the file is left in place for the next start.
            if (sid.isNullOrEmpty()) return@launch
            // The file starts with "\n=====", so the first piece is empty and skipped; every other
            // piece starts with the timestamp line.
            val entries = f.readText().split("\n=====")
            for (entry in entries) {
                val text = entry.trim()
                if (text.isEmpty()) continue
                try {
                    // A failed send does not stop the loop, and the file is still deleted
                    // afterwards.
                    api.logCrash(CrashLogBody(text.take(8000), "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"))
                } catch (_: Exception) {}
            }
            try { f.delete() } catch (_: Exception) {}
        } catch (_: Exception) {}
        }
    }

    /** Получает FCM-токен, сохраняет его и фоном регистрирует на сервере
     *  (до 3 попыток с паузами 2с и 4с). */
    private fun setupFCM() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (!task.isSuccessful) {
            Log.w("MilanaApp", "FCM token fetch failed", task.exception)
            return@addOnCompleteListener
        }
        val token = task.result
        Log.d("MilanaApp", "FCM token: ${token.take(20)}...")
        CoroutineScope(Dispatchers.IO).launch {
            prefs.saveFcmToken(token)
            registerTokenWithRetry(token)
        }
        }
    }

    internal suspend fun registerTokenWithRetry(token: String) {
        // Reads the preferences flow directly rather than the cache; with no session the token
        // stays saved but unregistered.
        val sid = prefs.sid.firstOrNull() ?: return
        if (sid.isEmpty()) return
        repeat(3) { attempt ->
            try {
                api.registerPushDevice(PushBody(token, "android"))
                Log.d("MilanaApp", "FCM token registered on server (attempt ${attempt + 1})")
                return
            } catch (e: Exception) {
                Log.w("MilanaApp", "FCM register attempt ${attempt + 1} failed: ${e.message}")
                // Attempt 0 waits 2000 ms, attempt 1 waits 4000 ms, and after attempt 2 fails the
                // method returns silently.
                if (attempt < 2) kotlinx.coroutines.delay((attempt + 1) * 2000L)
            }
        }
    }
}
