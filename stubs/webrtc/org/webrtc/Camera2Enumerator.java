// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// Lists the cameras Android's CameraManager reports; its capturers capture nothing.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

/**
 * Camera names and facing come from CameraManager; a capturer keeps only its device name and the
 * helper from initialize, on which switchCamera posts its result.
 */
public class Camera2Enumerator {
  private final CameraManager cameras;

  public Camera2Enumerator(Context context) {
    cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public String[] getDeviceNames() {
    try {
      return cameras.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    } catch (CameraAccessException | IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * The events handler is dropped, so no camera events ever reach it, unlike the library's
   * capturer.
   */
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Capturer(deviceName);
  }

  private class Capturer implements CameraVideoCapturer {
    private volatile String deviceName;
    private volatile SurfaceTextureHelper helper;

    Capturer(String deviceName) {
      this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
      this.helper = helper;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {}

    @Override
    public void stopCapture() {}

    @Override
    public void dispose() {}

    @Override
    public boolean isScreencast() {
      return false;
    }

    /** Moves to the next camera in the list and reports on the capture thread, as Camera2 does. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
      String[] names = getDeviceNames();
      SurfaceTextureHelper h = helper;
      if (h == null || names.length < 2) {
        if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
        return;
      }
      deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
      boolean front = isFrontFacing(deviceName);
      if (handler != null) h.post(() -> handler.onCameraSwitchDone(front));
    }
  }
}
