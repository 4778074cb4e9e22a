/*
 * Wraps manager.sourceAudioLevel for one PeerConnection as a callable suspend object.
 */
package ru.syvano.app.webrtc

import org.webrtc.PeerConnection

internal class SelfMicLevelCoroutine(private val manager: BroadcastRTCManager, private val pc: PeerConnection) {
    suspend operator fun invoke() = manager.sourceAudioLevel(pc) // own mic = media-source
}
