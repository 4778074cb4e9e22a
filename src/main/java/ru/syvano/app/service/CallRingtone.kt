package ru.syvano.app.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import ru.syvano.app.util.RingDiag

/**
 * The incoming-call ring: the system's default ringtone, looped until stop(). One at a time: start
 * while ringing does nothing, stop while idle does nothing.
 */
object CallRingtone {
    private var player: MediaPlayer? = null

    @Synchronized
    fun start(ctx: Context, peerToken: String) {
        if (player != null) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            mp.setDataSource(ctx.applicationContext, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
            RingDiag.log("ringtone start peer=$peerToken")
        } catch (e: Exception) {
            // No playable ringtone (none set, silent device): the call still rings on screen.
            mp.release()
            RingDiag.log("ringtone failed peer=$peerToken: ${e.message}")
        }
    }

    @Synchronized
    fun stop() {
        val mp = player ?: return
        player = null
        try { mp.stop() } catch (_: IllegalStateException) {}
        mp.release()
        RingDiag.log("ringtone stop")
    }
}
