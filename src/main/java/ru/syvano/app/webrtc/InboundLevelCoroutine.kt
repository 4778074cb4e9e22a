/*
 * Wraps manager.inboundAudioLevel for one PeerConnection as a callable suspend object.
 */
package ru.syvano.app.webrtc

import org.webrtc.PeerConnection

internal class InboundLevelCoroutine(private val manager: BroadcastRTCManager, private val pc: PeerConnection) {
    suspend operator fun invoke() = manager.inboundAudioLevel(pc) // remote voice = inbound-rtp
}
