/*
 * Describes one broadcast participant by token, name, host and self flags and mute states.
 */
package ru.syvano.app.ui.broadcast

data class Seat(
    val token: String,
    val name: String,
    val isHost: Boolean,
    val isSelf: Boolean,
    val mutedMic: Boolean = false,
    val mutedCam: Boolean = false,
)
