/*
 * Waits for a speaker offer to be applied as the local description, then passes the offer SDP text
 * and token to the manager's onSpeakerOfferReady callback.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Speaker: локальный offer установлен → передаём SDP через onSpeakerOfferReady.
 */
internal class SpeakerOfferLocalObserver(
    private val manager: BroadcastRTCManager,
    private val sdp: SessionDescription,
    private val token: String,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    /**
     * Uses the SDP kept from the constructor, and a null onSpeakerOfferReady skips delivery.
     */
    override fun onSetSuccess() { manager.onSpeakerOfferReady?.invoke(sdp.description, token) }
    override fun onCreateFailure(msg: String) = Unit
    override fun onSetFailure(msg: String) { Log.e("BrdRTC", "speaker setLocal offer failed: $msg") }
}
