/*
 * Handles the outcome of creating an SDP answer. On success it posts a setLocalDescription call
 * for that answer through the manager's postIfAlive. Once the answer is applied, it passes the SDP
 * text to the media or plain answer callback and then lets the manager run any queued
 * renegotiation. Failures are logged, and failures to create the answer or to set it locally are
 * also sent to the trace listener.
 */
package ru.syvano.app.webrtc

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerCreateObserver(
    private val manager: WebRTCManager,
    private val connection: PeerConnection,
    private val media: Boolean
) : SdpObserver {
    override fun onCreateSuccess(answer: SessionDescription) {
        android.util.Log.d("WebRTC", "Answer created, posting setLocalDescription to main...")
        manager.postIfAlive(connection) {
            connection.setLocalDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    android.util.Log.d("WebRTC", "Local answer set, sending")
                    // The media flag picks which callback receives the SDP string. Both callbacks
                    // are nullable, so with none set the answer is silently dropped, but the
                    // queued-renegotiation check still runs.
                    if (media) manager.onMediaAnswerReady?.invoke(answer.description)
                    else manager.onAnswerReady?.invoke(answer.description)
                    // Запускаем ренеготиацию, если она была поставлена в очередь.
                    manager.maybeRunQueuedRenegotiation()
                }
                override fun onSetFailure(msg: String) {
                    android.util.Log.e("WebRTC", "setLocalDescription failed: $msg")
                    manager.traceListener?.invoke("answer local set failed: $msg")
                }
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(msg: String) {}
            }, answer)
        }
    }

    override fun onSetSuccess() {}
    override fun onSetFailure(msg: String) {
        android.util.Log.e("WebRTC", "Set answer failed: $msg")
    }
    override fun onCreateFailure(msg: String) {
        android.util.Log.e("WebRTC", "Create answer failed: $msg")
        manager.traceListener?.invoke("create answer failed: $msg")
    }
}
