/*
 * Reacts to a speaker's offer being applied as the remote description on a watch leg. Success
 * marks the leg remoteReady, calls flushWatchIce for that speaker and starts createAnswer with
 * empty MediaConstraints.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Watch: offer установлен как remote;
 * сбрасываем отложенные ICE, затем создаём answer.
 */
internal class WatchOfferRemoteObserver(
    private val leg: BroadcastRTCManager.WatchLeg,
    private val manager: BroadcastRTCManager,
    private val speaker: String,
    private val pc: PeerConnection,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    override fun onSetSuccess() {
        leg.remoteReady = true
        manager.flushWatchIce(speaker)
        // The answer is requested only after the remote offer is in place, and the next step goes
        // to WatchAnswerCreateObserver.
        pc.createAnswer(WatchAnswerCreateObserver(pc, manager, speaker), MediaConstraints())
    }
    override fun onCreateFailure(msg: String) = Unit
    /**
     * A failed setRemoteDescription only logs, and remoteReady stays unchanged.
     */
    override fun onSetFailure(msg: String) { Log.e("BrdRTC", "watch setRemote offer failed: $msg") }
}
