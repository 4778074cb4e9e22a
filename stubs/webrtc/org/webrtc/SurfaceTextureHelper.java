// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// No texture: only the capture thread the camera reports on.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceTextureHelper {
  private final ExecutorService thread;

  private SurfaceTextureHelper(String threadName) {
    thread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, threadName);
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * No texture is made and sharedContext is ignored.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  void post(Runnable task) {
    thread.execute(task);
  }

  public void dispose() {
    thread.shutdown();
  }
}
