// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// No media and no network. It keeps the signalling state, writes SDP naming the tracks added, gathers
// one host candidate after the first local description, reports ICE CONNECTED once both descriptions
// are set and CLOSED on close, announces the remote side's tracks when a remote description is set,
// and pairs its data channels with the peer connection of the same session in this process (found by
// the o= session id of the remote SDP). Callbacks run on the factory's signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public calls queue work on the factory's signalling thread with post, or wait for it with call,
 * so state changes and observer callbacks happen there in order. apply moves the signalling state
 * and keeps the current and pending descriptions. Once both current ones exist, connectIfReady
 * sets ICE to connected, and openChannels pairs the data channels with the peer found from the
 * remote SDP through the static SESSIONS map. close removes this connection's entry from that map.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    private IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      private Builder(String url) {
        this.url = url;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(url, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

    default void onTrack(RtpTransceiver transceiver) {}
  }

  private static final Map<String, PeerConnection> SESSIONS = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT_SESSION = new AtomicLong(4_000_000_000L);

  private final PeerConnectionFactory factory;
  final Observer observer;
  private final String sessionId = Long.toString(NEXT_SESSION.incrementAndGet());
  private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
  final List<DataChannel> channels = new CopyOnWriteArrayList<>();
  private final Set<String> remoteMsids = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final List<AudioTrack> remoteAudio = new CopyOnWriteArrayList<>();
  private volatile SignalingState signaling = SignalingState.STABLE;
  private volatile IceConnectionState ice = IceConnectionState.NEW;
  private volatile PeerConnection peer;
  // Written on the signalling thread only.
  private volatile SessionDescription currentLocal, currentRemote, pendingLocal, pendingRemote;
  private final AtomicInteger sdpVersion = new AtomicInteger();
  private boolean gathered;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    SESSIONS.put(sessionId, this);
  }

  void post(Runnable task) {
    factory.signaling.execute(task);
  }

  /** Runs task on the signalling thread and waits for it, as the engine's blocking calls do. */
  private void call(Runnable task) {
    if (Thread.currentThread() == factory.signalingThread) {
      task.run();
      return;
    }
    try {
      factory.signaling.submit(task).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  public SignalingState signalingState() {
    return signaling;
  }

  /**
   * The label and init are not read, whereas the library keeps the label and applies the init's
   * ordering, id and negotiation settings; here no setting has any effect.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    if (signaling == SignalingState.CLOSED) return null;
    DataChannel channel = new DataChannel(this);
    channels.add(channel);
    post(this::openChannels);
    return channel;
  }

  public RtpSender addTrack(MediaStreamTrack track) {
    return addTrack(track, Collections.emptyList());
  }

  /**
   * Only the first stream id is kept and written to the SDP, while the library associates the
   * track with every id given.
   */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
    senders.add(sender);
    post(observer::onRenegotiationNeeded);
    return sender;
  }

  public boolean removeTrack(RtpSender sender) {
    boolean removed = senders.remove(sender);
    if (removed) post(observer::onRenegotiationNeeded);
    return removed;
  }

  /** The SDP names the tracks of the moment of the call; only the result is called back later. */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp = sdp();
    post(() -> {
      if (signaling == SignalingState.CLOSED) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp = sdp();
    post(() -> {
      if (signaling != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("CreateAnswer called in state " + signaling);
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = apply(true, sdp);
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      sdpObserver.onSetSuccess();
      if (!gathered && sdp.type != SessionDescription.Type.ROLLBACK) gather();
      connectIfReady();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = apply(false, sdp);
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      sdpObserver.onSetSuccess();
      connectIfReady();
    });
  }

  /** A candidate needs a remote description to belong to; there is no network to check it against. */
  public boolean addIceCandidate(IceCandidate candidate) {
    // The candidate itself is neither parsed nor kept, so the answer depends only on the state,
    // where the library would also reject a malformed candidate.
    return signaling != SignalingState.CLOSED && (currentRemote != null || pendingRemote != null);
  }

  /** No media flows, so every audio level reads silence. */
  public void getStats(RTCStatsCollectorCallback callback) {
    // The report holds only a media-source entry for each local audio track and an inbound-rtp
    // entry for each remote one, whereas the library's report also carries transport, candidate,
    // codec and video entries.
    post(() -> {
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      for (RtpSender s : senders) {
        if (s.track instanceof AudioTrack) stats.put("source-" + s.track.id(), audioStats("media-source", s.track));
      }
      for (AudioTrack t : remoteAudio) stats.put("inbound-" + t.id(), audioStats("inbound-rtp", t));
      callback.onStatsDelivered(new RTCStatsReport(stats));
    });
  }

  public void close() {
    call(() -> {
      if (signaling == SignalingState.CLOSED) return;
      SESSIONS.remove(sessionId);
      for (DataChannel c : channels) c.close();
      setSignaling(SignalingState.CLOSED);
      setIce(IceConnectionState.CLOSED);
    });
  }

  public void dispose() {
    close();
  }

  /** Moves the signalling state for a description; returns the error, or null when it applies. */
  private String apply(boolean local, SessionDescription d) {
    SignalingState s = signaling;
    if (s == SignalingState.CLOSED) return "PeerConnection is closed.";
    SignalingState haveOwnOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState haveOtherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    SignalingState next;
    switch (d.type) {
      case OFFER:
        if (s != SignalingState.STABLE && s != haveOwnOffer) return "Called in wrong state: " + s;
        if (local) pendingLocal = d;
        else pendingRemote = d;
        next = haveOwnOffer;
        break;
      case ANSWER:
        if (s != haveOtherOffer) return "Called in wrong state: " + s;
        currentLocal = local ? d : pendingLocal;
        currentRemote = local ? pendingRemote : d;
        pendingLocal = pendingRemote = null;
        next = SignalingState.STABLE;
        break;
      case ROLLBACK:
        if (s != haveOwnOffer) return "Called in wrong state: " + s;
        pendingLocal = pendingRemote = null;
        next = SignalingState.STABLE;
        break;
      default:
        // Provisional answers fail here, whereas the library accepts them and moves to the
        // have-pranswer states.
        return "Provisional answers are not supported.";
    }
    if (next != s) setSignaling(next);
    if (!local && d.type != SessionDescription.Type.ROLLBACK) {
      Matcher m = Pattern.compile("(?m)^o=\\S+ (\\S+)").matcher(d.description);
      PeerConnection p = m.find() ? SESSIONS.get(m.group(1)) : null;
      if (p != null && p != this) peer = p;
      announceRemoteTracks(d.description);
    }
    return null;
  }

  private String sdp() {
    StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sdpVersion.incrementAndGet())
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    int mid = 0;
    for (RtpSender s : senders) {
      boolean video = s.track instanceof VideoTrack;
      List<String> codecs = new ArrayList<>();
      if (!video) codecs.add("opus/48000/2");
      else if (factory.encoderFactory != null) {
        for (VideoCodecInfo c : factory.encoderFactory.getSupportedCodecs()) codecs.add(c.name + "/90000");
      }
      int firstPt = video ? 96 : 111;
      b.append("m=").append(video ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF");
      for (int i = 0; i < codecs.size(); i++) b.append(' ').append(firstPt + i);
      b.append("\r\na=mid:").append(mid++).append("\r\na=msid:").append(s.streamId).append(' ').append(s.track.id()).append("\r\n");
      for (int i = 0; i < codecs.size(); i++) b.append("a=rtpmap:").append(firstPt + i).append(' ').append(codecs.get(i)).append("\r\n");
    }
    if (!channels.isEmpty()) b.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:").append(mid).append("\r\n");
    return b.toString();
  }

  /** Fires onAddTrack and onTrack for each track of the remote SDP not announced before. */
  private void announceRemoteTracks(String sdp) {
    String kind = "";
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) kind = line.substring(2).split(" ")[0];
      if (!line.startsWith("a=msid:") || !remoteMsids.add(kind + line)) continue;
      String[] ids = line.substring("a=msid:".length()).split(" ");
      MediaStream stream = new MediaStream();
      MediaStreamTrack track;
      if (kind.equals("video")) {
        VideoTrack v = new VideoTrack(ids[1]);
        stream.videoTracks.add(v);
        track = v;
      } else {
        AudioTrack a = new AudioTrack(ids[1]);
        stream.audioTracks.add(a);
        remoteAudio.add(a);
        track = a;
      }
      RtpReceiver receiver = new RtpReceiver(track);
      observer.onAddTrack(receiver, ids[0].equals("-") ? new MediaStream[0] : new MediaStream[] {stream});
      observer.onTrack(new RtpTransceiver(receiver));
    }
  }

  private void gather() {
    gathered = true;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    int port = 50000 + (int) (Long.parseLong(sessionId) % 10000);
    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  private void connectIfReady() {
    // ICE goes from NEW through CHECKING to CONNECTED at once, with no connectivity checks. Apart
    // from CLOSED on close, no other state such as COMPLETED, DISCONNECTED or FAILED is ever
    // reported, unlike the library.
    if (ice != IceConnectionState.NEW || currentLocal == null || currentRemote == null) return;
    setIce(IceConnectionState.CHECKING);
    setIce(IceConnectionState.CONNECTED);
    openChannels();
  }

  /** Pairs the channels of both sides once both are connected; whichever connects second does it. */
  private void openChannels() {
    PeerConnection p = peer;
    if (ice != IceConnectionState.CONNECTED || p == null || p.ice != IceConnectionState.CONNECTED) return;
    synchronized (PeerConnection.class) {
      for (DataChannel c : channels) if (c.twin == null && c.state() != DataChannel.State.CLOSED) c.pair(p);
      for (DataChannel c : p.channels) if (c.twin == null && c.state() != DataChannel.State.CLOSED) c.pair(this);
    }
  }

  private RTCStats audioStats(String type, MediaStreamTrack track) {
    Map<String, Object> members = new LinkedHashMap<>();
    members.put("kind", "audio");
    members.put("trackIdentifier", track.id());
    members.put("audioLevel", 0.0);
    return new RTCStats(type, members);
  }

  private void setSignaling(SignalingState state) {
    signaling = state;
    observer.onSignalingChange(state);
  }

  private void setIce(IceConnectionState state) {
    ice = state;
    observer.onIceConnectionChange(state);
  }
}
