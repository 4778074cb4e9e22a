// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// Each factory has its own signalling thread; its peer connections call back on it.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Of the builder's settings, only the encoder factory is kept, and PeerConnection reads it to list
 * video codecs in its SDP; the create methods build plain objects.
 */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private VideoEncoderFactory encoderFactory;

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      encoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory(encoderFactory);
    }
  }

  private static volatile boolean initialized;

  final VideoEncoderFactory encoderFactory;
  volatile Thread signalingThread;
  final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    signalingThread = t;
    return t;
  });

  private PeerConnectionFactory(VideoEncoderFactory encoderFactory) {
    this.encoderFactory = encoderFactory;
  }

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The configuration is ignored, so ICE servers, SDP semantics and gathering policy change
   * nothing here, while the library applies them.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(this, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  public void dispose() {
    signaling.shutdown();
  }
}
