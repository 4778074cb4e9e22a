// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// No GL: the context is a plain token handed on to renderers and encoder factories.
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  /**
   * Frees nothing, while the library's release destroys the EGL context.
   */
  public void release() {}
}
