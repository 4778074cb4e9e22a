// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public Integer maxBitrateBps;
    public Integer maxFramerate;
  }

  public final List<Encoding> encodings = new ArrayList<>();
}
