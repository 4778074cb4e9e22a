// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// A plain SurfaceView: no frames arrive, so there is nothing to draw.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  /**
   * Sets up nothing, while the library starts its EGL renderer.
   */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void release() {}

  public void setMirror(boolean mirror) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}
}
