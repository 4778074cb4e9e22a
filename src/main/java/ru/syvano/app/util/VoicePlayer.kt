/*
 * Wraps one MediaPlayer, driven by toggle and stop, and publishes a VoicePlaybackState. A new url
 * releases the current player and prepares a fresh one asynchronously. Playback starts in the
 * prepared callback, and a ticker coroutine on the main dispatcher copies the position into the
 * state every 200 ms while playing. Completion, an error and stop all reset the state to its
 * defaults.
 */
package ru.syvano.app.util

import android.media.MediaPlayer
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Plays one voice message at a time; toggling the same url pauses and resumes it. */
class VoicePlayer @Inject constructor() {
    private val _state = MutableStateFlow(VoicePlaybackState())
    val state: StateFlow<VoicePlaybackState> = _state
    private var player: MediaPlayer? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null

    fun toggle(url: String) {
        val p = player
        // With the same url and a live player, this only pauses or resumes, with no new prepare.
        if (p != null && _state.value.url == url) {
            if (p.isPlaying) p.pause() else p.start()
            _state.value = _state.value.copy(isPlaying = p.isPlaying, positionMs = p.currentPosition.toLong())
            // After a pause the ticker loop ends on its own.
            if (p.isPlaying) tick()
            return
        }
        stop()
        _state.value = VoicePlaybackState(url = url)
        player = MediaPlayer().apply {
            setDataSource(url)
            setOnPreparedListener {
                it.start()
                _state.value = _state.value.copy(isPlaying = true, durationMs = it.duration.toLong())
                tick()
            }
            setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, _, _ -> stop(); true }
            prepareAsync()
        }
    }

    fun stop() {
        ticker?.cancel()
        player?.release()
        player = null
        _state.value = VoicePlaybackState()
    }

    private fun tick() {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                val p = player ?: break
                // The loop stops on pause; tick is called again on resume.
                if (!p.isPlaying) break
                _state.value = _state.value.copy(positionMs = p.currentPosition.toLong())
                delay(200)
            }
        }
    }
}
