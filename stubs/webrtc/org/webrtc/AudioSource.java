// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  /**
   * Frees nothing, while the library's dispose releases the native source.
   */
  public void dispose() {}
}
