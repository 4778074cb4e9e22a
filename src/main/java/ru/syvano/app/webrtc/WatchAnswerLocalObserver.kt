/*
 * Waits for the watch answer to be applied locally, then sends the answer SDP text and the speaker
 * to the manager's onWatchOfferReady callback.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Watch: локальный answer установлен → передаём SDP через onWatchOfferReady. */
internal class WatchAnswerLocalObserver(
    private val manager: BroadcastRTCManager,
    private val answer: SessionDescription,
    private val speaker: String,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    /**
     * The answer text comes from the constructor, and a null onWatchOfferReady skips delivery.
     */
    override fun onSetSuccess() { manager.onWatchOfferReady?.invoke(answer.description, speaker) }
    override fun onCreateFailure(msg: String) = Unit
    override fun onSetFailure(msg: String) { Log.e("BrdRTC", "watch setLocal answer failed: $msg") }
}
