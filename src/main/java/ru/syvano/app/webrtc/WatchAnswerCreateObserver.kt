/*
 * Handles the result of a watch createAnswer: on success the answer goes to setLocalDescription
 * through a WatchAnswerLocalObserver keyed by the speaker.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Watch: createAnswer → setLocalDescription. */
internal class WatchAnswerCreateObserver(
    private val pc: PeerConnection,
    private val manager: BroadcastRTCManager,
    private val speaker: String,
) : SdpObserver {
    override fun onSetSuccess() = Unit
    override fun onCreateSuccess(answer: SessionDescription) {
        pc.setLocalDescription(WatchAnswerLocalObserver(manager, answer, speaker), answer)
    }
    /**
     * Creation failure only logs; unlike the offer observers, it does no removal.
     */
    override fun onCreateFailure(msg: String) { Log.e("BrdRTC", "watch createAnswer failed: $msg") }
    override fun onSetFailure(msg: String) = Unit
}
