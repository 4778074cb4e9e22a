// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// Once both sides of a session in this process are connected, each channel is paired with a twin on
// the other peer connection (announced there by onDataChannel), and send() delivers to the twin's
// observer on that side's signalling thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {}

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final PeerConnection pc;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  volatile DataChannel twin;

  DataChannel(PeerConnection pc) {
    this.pc = pc;
  }

  /** Called under PeerConnection's pairing lock: makes the twin on other and opens both. */
  void pair(PeerConnection other) {
    DataChannel t = new DataChannel(other);
    t.state = State.OPEN;
    t.twin = this;
    twin = t;
    other.channels.add(t);
    moveTo(State.OPEN);
    other.post(() -> other.observer.onDataChannel(t));
  }

  private void moveTo(State next) {
    pc.post(() -> {
      state = next;
      Observer o = observer;
      if (o != null) o.onStateChange();
    });
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public State state() {
    return state;
  }

  public boolean send(Buffer buffer) {
    DataChannel t = twin;
    if (state != State.OPEN || t == null) return false;
    ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate());
    copy.flip();
    Buffer delivered = new Buffer(copy, buffer.binary);
    t.pc.post(() -> {
      Observer o = t.observer;
      if (o != null && t.state == State.OPEN) o.onMessage(delivered);
    });
    return true;
  }

  /**
   * The channel goes straight to CLOSED, with no CLOSING step as in the library.
   */
  public void close() {
    if (state == State.CLOSED) return;
    state = State.CLOSED;
    moveTo(State.CLOSED);
    DataChannel t = twin;
    if (t != null && t.state != State.CLOSED) {
      t.state = State.CLOSED;
      t.moveTo(State.CLOSED);
    }
  }

  /**
   * Only the observer is dropped, while the library's dispose frees the native channel.
   */
  public void dispose() {
    observer = null;
  }
}
