// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) {
    this.stats = stats;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }
}
