// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// No frames flow, so sinks are never called and need not be kept.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) {
    super(id);
  }

  public void addSink(VideoSink sink) {}

  public void removeSink(VideoSink sink) {}
}
