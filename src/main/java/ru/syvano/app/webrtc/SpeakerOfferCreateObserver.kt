/*
 * Handles the result of a speaker createOffer: on success the offer goes to setLocalDescription
 * through a SpeakerOfferLocalObserver with the same token.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Speaker: createOffer → setLocalDescription. */
internal class SpeakerOfferCreateObserver(
    private val pc: PeerConnection,
    private val manager: BroadcastRTCManager,
    private val token: String,
) : SdpObserver {
    /**
     * The set callbacks stay empty because setLocalDescription reports to its own observer.
     */
    override fun onSetSuccess() = Unit
    override fun onCreateSuccess(sdp: SessionDescription) {
        pc.setLocalDescription(SpeakerOfferLocalObserver(manager, sdp, token), sdp)
    }
    /**
     * A failed createOffer logs and calls removeHostViewer with this token.
     */
    override fun onCreateFailure(msg: String) { Log.e("BrdRTC", "speaker createOffer failed: $msg"); manager.removeHostViewer(token) }
    override fun onSetFailure(msg: String) = Unit
}
