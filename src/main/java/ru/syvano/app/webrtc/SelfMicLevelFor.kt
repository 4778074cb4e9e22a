/*
 * Passes only the PeerConnection from each pair to manager.selfMicLevel and returns its nullable
 * result.
 */
package ru.syvano.app.webrtc

import org.webrtc.PeerConnection

suspend fun selfMicLevelFor(
    manager: BroadcastRTCManager,
    pcs: List<Pair<String, PeerConnection>>
): Float? = manager.selfMicLevel(pcs.map { it.second })
