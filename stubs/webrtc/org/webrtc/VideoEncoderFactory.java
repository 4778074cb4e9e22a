// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// The peer connection lists getSupportedCodecs() in this order in the SDP of a video track.
package org.webrtc;

public interface VideoEncoderFactory {
  VideoCodecInfo[] getSupportedCodecs();

  VideoEncoder createEncoder(VideoCodecInfo info);
}
