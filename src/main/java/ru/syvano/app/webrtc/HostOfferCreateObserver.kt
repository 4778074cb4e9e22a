/*
 * Handles the result of a host createOffer: on success the offer goes to setLocalDescription
 * through a HostOfferLocalObserver carrying the same viewer token.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Host: createOffer → setLocalDescription. */
internal class HostOfferCreateObserver(
    private val pc: PeerConnection,
    private val manager: BroadcastRTCManager,
    private val token: String,
) : SdpObserver {
    /**
     * The set callbacks stay empty because setLocalDescription reports to its own observer, not to
     * this one.
     */
    override fun onSetSuccess() = Unit
    override fun onCreateSuccess(sdp: SessionDescription) {
        pc.setLocalDescription(HostOfferLocalObserver(manager, sdp, token), sdp)
    }
    /**
     * A failed createOffer logs and calls removeHostViewer for this token.
     */
    override fun onCreateFailure(msg: String) { Log.e("BrdRTC", "host createOffer failed: $msg"); manager.removeHostViewer(token) }
    override fun onSetFailure(msg: String) = Unit
}
