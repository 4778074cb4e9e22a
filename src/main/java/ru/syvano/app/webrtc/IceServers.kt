/*
 * Supplies the ICE server list for peer connections. One TURN host appears twice with the same
 * credentials, first without a transport parameter and then with transport=tcp, followed by three
 * public STUN servers.
 */
package ru.syvano.app.webrtc

import org.webrtc.PeerConnection

object IceServers {
    private const val TURN_HOST = "203.0.113.10:3478"
    private const val TURN_USER = "turnuser"
    private const val TURN_PASS = "TURN_PASSWORD_PLACEHOLDER"

    /**
     * Each call builds fresh IceServer objects, and the TURN entries always come before the STUN
     * entries.
     */
    fun build(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("turn:$TURN_HOST")
            .setUsername(TURN_USER)
            .setPassword(TURN_PASS)
            .createIceServer(),
        PeerConnection.IceServer.builder("turn:$TURN_HOST?transport=tcp")
            .setUsername(TURN_USER)
            .setPassword(TURN_PASS)
            .createIceServer(),
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer()
    )
}
