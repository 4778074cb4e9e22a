/*
 * Records the screen and microphone into an MP4 under the cache directory. The caller launches
 * captureIntent, passes the consent result to start and later calls stop to get the file.
 * Projection, recorder and virtual display are the shared state between those calls, and
 * isRecording reflects whether recorder is set. A failed start releases everything through
 * stopInternal, and a system stop of the projection runs stop through the registered callback.
 */
package ru.syvano.app.util

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

// Записывает экран со звуком с микрофона в локальный MP4 в кэше.
// Держит MediaProjection, пока идёт запись.
@Singleton
class CeremonyRecorder @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private var projection: MediaProjection? = null
    private var recorder: MediaRecorder? = null
    private var display: VirtualDisplay? = null
    /**
     * Names the current or last recording; stop leaves it set, so it keeps pointing at the last
     * file until the next start.
     */
    var file: File? = null
        private set

    val isRecording get() = recorder != null

    // Intent для системного диалога согласия на захват экрана.
    fun captureIntent(): Intent {
        val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        return mpm.createScreenCaptureIntent()
    }

    // Стартует запись после того, как получен resultCode/data согласия.
    // Для звука нужно разрешение RECORD_AUDIO.
    fun start(resultCode: Int, data: Intent): Boolean {
        // A second call while recording reports success without touching the running session.
        if (recorder != null) return true
        // The recorder being set up, released here if start fails before it becomes [recorder].
        var preparing: MediaRecorder? = null
        try {
            val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projection = mpm.getMediaProjection(resultCode, data)
            // From target 34 a callback must be registered before createVirtualDisplay; the system
            // stopping the projection ends the recording as stop() does.
            projection!!.registerCallback(object : MediaProjection.Callback() { override fun onStop() { stop() } }, null)
            val dir = File(context.cacheDir, "ceremony").apply { mkdirs() }
            // The millisecond timestamp gives each session its own file name.
            file = File(dir, "ceremony_${System.currentTimeMillis()}.mp4")

            val metrics = context.resources.displayMetrics
            @Suppress("DEPRECATION")
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            preparing = mr
            // MediaRecorder needs its sources set before the output format, and the encoders,
            // size, rate and output file after it, with prepare last before its surface is used.
            mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setVideoSize(720, 1280)
            mr.setVideoEncodingBitRate(4_000_000)
            mr.setVideoFrameRate(30)
            mr.setOutputFile(file!!.absolutePath)
            mr.prepare()

            // Mirrors the screen into the recorder's input surface at the same 720×1280 size set
            // on the encoder, so it can only be created after prepare.
            display = projection!!.createVirtualDisplay(
                "ceremony", 720, 1280, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mr.surface, null, null
            )
            mr.start()
            // Assigned only after start succeeds, so isRecording stays false through a failed
            // setup.
            recorder = mr
            Log.d("CeremonyRec", "started -> ${file!!.absolutePath}")
            return true
        } catch (e: Exception) {
            Log.e("CeremonyRec", "start failed: ${e.message}", e)
            try { preparing?.release() } catch (_: Exception) {}
            stopInternal()
            return false
        }
    }

    // Останавливает запись и возвращает готовый файл (или null).
    fun stop(): File? {
        val f = file
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.reset() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        try { display?.release() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        recorder = null
        display = null
        projection = null
        // Returns null when there was never a file or nothing was written to it, so callers only
        // ever get a non-empty recording.
        return if (f != null && f.exists() && f.length() > 0) f else null
    }

    /**
     * Releases without calling stop on the recorder, since on this path the recording never
     * started.
     */
    private fun stopInternal() {
        try { recorder?.release() } catch (_: Exception) {}
        try { display?.release() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        recorder = null; display = null; projection = null
    }
}
