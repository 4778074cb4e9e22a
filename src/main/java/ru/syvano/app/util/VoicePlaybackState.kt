package ru.syvano.app.util

/** What the voice player plays: the message url, whether it is playing, and where it is. */
data class VoicePlaybackState(
    val url: String? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
)
