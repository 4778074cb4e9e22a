/*
 * Observes setLocalDescription for an offer. Once the local description is applied, it hands the
 * offer's SDP text to the manager's nullable onOfferReady callback, and failures are only logged.
 */
package ru.syvano.app.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class LocalOfferObserver(
    private val manager: WebRTCManager,
    private val sdp: SessionDescription
) : SdpObserver {
    override fun onSetSuccess() {
        android.util.Log.d("WebRTC", "Local description set, sending offer")
        manager.onOfferReady?.invoke(sdp.description)
    }
    override fun onSetFailure(msg: String) {
        android.util.Log.e("WebRTC", "Set local description failed: $msg")
    }
    /**
     * The creation callbacks stay empty because this observer is used only for setting, and this
     * sdp parameter shadows the constructor property.
     */
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onCreateFailure(msg: String) {}
}
