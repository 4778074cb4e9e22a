/*
 * The steps are meant to be called in order: checkLatest, then download, verify and install, with
 * canRequestInstalls and launchUnknownSourcesSettings to check for and ask for the install
 * permission. The steps share no state except the fixed cache path from apkFile. install returns
 * once the session is committed. The outcome comes later: a receiver registered by install gets
 * the session status broadcast and passes the final result to the callback kept in the companion
 * object, which every instance shares.
 */
package ru.syvano.app.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.syvano.app.BuildConfig
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.ApkInfo

/**
 * In-app update: finds a newer APK on the server (api/apk/latest), downloads it, checks its sha256
 * and installs it through a PackageInstaller session. The session's result comes back through
 * [setOnInstallResult].
 */
class AppUpdater @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: MilanaApi,
    private val client: OkHttpClient,
) {
    companion object {
        /**
         * setPackage on the status intent limits its delivery to this app.
         */
        private const val ACTION_INSTALL_STATUS = "ru.syvano.app.INSTALL_STATUS"
        @Volatile private var onInstallResult: ((Boolean, String) -> Unit)? = null

        /**
         * There is one slot, so a later callback replaces an earlier one.
         */
        fun setOnInstallResult(callback: (Boolean, String) -> Unit) {
            onInstallResult = callback
        }
    }

    /** The latest APK when it is newer than this build, else null. */
    suspend fun checkLatest(): ApkInfo? =
        api.getLatestApk().takeIf { it.versionCode > BuildConfig.VERSION_CODE }

    /**
     * False until the user lets this app install packages; launchUnknownSourcesSettings opens the
     * screen where that is granted.
     */
    fun canRequestInstalls(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun launchUnknownSourcesSettings() {
        // NEW_TASK is required because the context is the application context, not an activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * The name is fixed, so each download overwrites the last one.
     */
    fun apkFile(): File = File(context.cacheDir, "update.apk")

    /** Downloads the APK to [apkFile], reporting progress from 0 to 1 when the size is known. */
    fun download(info: ApkInfo, onProgress: (Float) -> Unit): File {
        val out = apkFile()
        // execute blocks, so call this off the main thread; use closes the response even when an
        // exception is thrown.
        client.newCall(Request.Builder().url(info.url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("empty body")
            // The server's size is preferred; with size 0 and no Content-Length (-1), total is -1
            // and no progress is reported.
            val total = info.size.takeIf { it > 0 } ?: body.contentLength()
            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        // With total 1_048_576, one 65_536-byte chunk reports 0.0625; the cap
                        // keeps the value at 1 if more bytes arrive than declared.
                        if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        }
        return out
    }

    fun verify(file: File, info: ApkInfo): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte (0x0A gives "0a"), compared ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(info.sha256, ignoreCase = true)
    }

    /** Commits the APK to a PackageInstaller session; false when the session could not be committed. */
    fun install(apk: File): Boolean = try {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync flushes the written bytes before commit, so the installer reads the
                // complete file.
                session.fsync(out)
            }
            // Registered before commit so the status broadcast that follows finds a receiver.
            registerStatusReceiver()
            val intent = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
            // From Android 12 a PendingIntent must state its mutability; it is mutable here so the
            // installer can add its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id as request code gives each session its own PendingIntent.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
        }
        // True only means the commit was made.
        true
    } catch (e: Exception) {
        // Any failure while creating, writing or committing becomes false, with no message.
        false
    }

    private fun registerStatusReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // A missing status is read as a failure.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The system asks the user to confirm: show its dialog and wait for the next status.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let {
                            ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        // Stays registered for the status that follows the user's choice.
                        return
                    }
                    PackageInstaller.STATUS_SUCCESS -> onInstallResult?.invoke(true, "")
                    else -> onInstallResult?.invoke(false, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty())
                }
                // Unregisters only after a success or a failure.
                ctx.unregisterReceiver(this)
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // Android 13 requires the export flag; the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
