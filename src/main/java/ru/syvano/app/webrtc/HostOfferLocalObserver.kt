/*
 * Waits for a host offer to be applied as the local description, then passes the offer SDP text
 * and its viewer token to the manager's onHostOfferReady callback.
 */
package ru.syvano.app.webrtc

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Host: локальный offer установлен → передаём SDP через onHostOfferReady.
 */
internal class HostOfferLocalObserver(
    private val manager: BroadcastRTCManager,
    private val sdp: SessionDescription,
    private val token: String,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) = Unit
    /**
     * The SDP comes from the constructor because the set callback carries none, and a null
     * onHostOfferReady skips delivery.
     */
    override fun onSetSuccess() { manager.onHostOfferReady?.invoke(sdp.description, token) }
    override fun onCreateFailure(msg: String) = Unit
    override fun onSetFailure(msg: String) { Log.e("BrdRTC", "host setLocal offer failed: $msg") }
}
