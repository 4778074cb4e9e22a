// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// Offers VP8, VP9 and H264; it makes no encoders, since no media is encoded.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[] {new VideoCodecInfo("VP8"), new VideoCodecInfo("VP9"), new VideoCodecInfo("H264")};
  }

  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    // This always returns null, while the library returns an encoder for a supported codec.
    return null;
  }
}
