// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
