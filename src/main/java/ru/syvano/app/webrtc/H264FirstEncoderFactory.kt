/*
 * Wraps another encoder factory, moving every codec whose name starts with H264 to the front of
 * the supported list, while encoders are still created by the delegate unchanged.
 */
package ru.syvano.app.webrtc

import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

/** Порядок кодеков: сначала H264, затем остальные. */
class H264FirstEncoderFactory(private val delegate: VideoEncoderFactory) : VideoEncoderFactory {
    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        val all = delegate.supportedCodecs.toList()
        // filter keeps the delegate's order within each group, so [VP8, H264a, VP9, H264b] becomes
        // [H264a, H264b, VP8, VP9].
        val h264 = all.filter { it.name.startsWith("H264") }
        val others = all.filter { !it.name.startsWith("H264") }
        return (h264 + others).toTypedArray()
    }

    override fun createEncoder(codec: VideoCodecInfo): VideoEncoder? = delegate.createEncoder(codec)
}
