package ru.syvano.app.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/** Records a voice message to an m4a file (AAC in MPEG-4) in the cache folder. */
class VoiceRecorder @Inject constructor(@ApplicationContext private val context: Context) {
    /** A finished recording: its file and length. */
    data class Rec(val path: String, val durationMs: Long)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    fun start() {
        // Any running recording is stopped first, and its file deleted.
        cancel()
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // MediaRecorder(Context) exists from API 31. Older versions only have the deprecated
        // no-argument constructor.
        @Suppress("DEPRECATION")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs this order (source, format, encoder, file, prepare, start). Any
        // other order throws IllegalStateException.
        recorder = mr.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(out.absolutePath)
            prepare()
            start()
        }
        // Assigned only after start() returned. If prepare or start throws, recorder and file stay
        // null.
        file = out
        startedAt = System.currentTimeMillis()
    }

    /** Stops and returns the recording, or null (file removed) when it is under a second or failed. */
    fun stopAndGet(): Rec? {
        val r = recorder ?: return null
        val out = file
        val duration = System.currentTimeMillis() - startedAt
        // Cleared before stopping, so a second call returns null.
        recorder = null
        file = null
        // stop() throws RuntimeException when no audio was captured (for example, a stop right
        // after start). release runs either way.
        val ok = try { r.stop(); true } catch (_: RuntimeException) { false } finally { r.release() }
        // For example, an 800 ms recording is under MIN_MS: its file is deleted and null is
        // returned.
        if (!ok || out == null || duration < MIN_MS) { out?.delete(); return null }
        return Rec(out.absolutePath, duration)
    }

    fun cancel() {
        recorder?.let { r -> try { r.stop() } catch (_: RuntimeException) {} ; r.release() }
        recorder = null
        file?.delete()
        file = null
    }

    private companion object { const val MIN_MS = 1000L }
}
