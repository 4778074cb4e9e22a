// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) {
    this.receiver = receiver;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
