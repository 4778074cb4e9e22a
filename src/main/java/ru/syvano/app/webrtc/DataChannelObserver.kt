/*
 * Turns each incoming data channel message into a string and emits it on the manager's data flow,
 * while state changes are only logged.
 */
package ru.syvano.app.webrtc

import org.webrtc.DataChannel

internal class DataChannelObserver(
    private val channel: DataChannel,
    private val manager: WebRTCManager
) : DataChannel.Observer {
    override fun onStateChange() {
        android.util.Log.d("WebRTC", "DataChannel state change: ${channel.state()}")
    }
    override fun onMessage(buffer: DataChannel.Buffer) {
        // duplicate() gives an independent position, so reading the remaining bytes leaves the
        // library's buffer untouched.
        val data = buffer.data.duplicate()
        val bytes = ByteArray(data.remaining())
        data.get(bytes)
        val text = String(bytes)
        android.util.Log.d("WebRTC", "Data received: ${text.take(20)}...")
        // tryEmit never suspends, and its Boolean result is ignored.
        manager._dataFlow.tryEmit(text)
    }
    override fun onBufferedAmountChange(previousAmount: Long) {}
}
