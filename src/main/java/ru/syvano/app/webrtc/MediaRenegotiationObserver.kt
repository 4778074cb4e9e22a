/*
 * Observes setLocalDescription for a media renegotiation offer. Either outcome clears the
 * manager's mediaRenegotiating flag; success forwards the offer SDP to onMediaOfferReady, and
 * failure is logged and traced.
 */
package ru.syvano.app.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class MediaRenegotiationObserver(
    private val manager: WebRTCManager,
    private val sdp: SessionDescription
) : SdpObserver {
    override fun onSetSuccess() {
        manager.mediaRenegotiating = false
        android.util.Log.d("WebRTC", "media renegotiation local set, sending offer")
        manager.onMediaOfferReady?.invoke(sdp.description)
    }
    override fun onSetFailure(msg: String) {
        // Clearing the flag on failure as well keeps a failed attempt from leaving renegotiation
        // marked as in progress.
        manager.mediaRenegotiating = false
        android.util.Log.e("WebRTC", "media reneg setLocal failed: $msg")
        manager.traceListener?.invoke("reneg local set failed: $msg")
    }
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onCreateFailure(msg: String) {}
}
