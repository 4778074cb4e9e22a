// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
package org.webrtc;

public class MediaStreamTrack {
  private final String id;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  /**
   * This is package-private here, while the library's id() is public.
   */
  String id() {
    return id;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  /** Nothing native to free. */
  public void dispose() {}
}
