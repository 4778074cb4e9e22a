// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// Holds the track, its stream id (for the SDP) and the parameters last set.
package org.webrtc;

public class RtpSender {
  final MediaStreamTrack track;
  final String streamId;
  private volatile RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track, String streamId) {
    this.track = track;
    this.streamId = streamId;
    parameters.encodings.add(new RtpParameters.Encoding());
  }

  public RtpParameters getParameters() {
    return parameters;
  }

  public boolean setParameters(RtpParameters parameters) {
    // This always accepts, while the library validates the parameters and can reject them.
    this.parameters = parameters;
    return true;
  }
}
