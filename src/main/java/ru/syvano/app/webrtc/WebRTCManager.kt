/*
 * Runs one WebRTC call at a time. initialize builds a shared EGL context and factory once, then
 * startCall (caller) or handleOffer (callee) creates a fresh peer connection that carries local
 * audio, optional camera video and a data channel. Signaling leaves through the callbacks set in
 * initialize and arrives through handleOffer, handleAnswer and handleIceCandidate; remote
 * candidates that come before a remote description are buffered and flushed afterwards. Camera
 * toggles add or remove the video sender and start an in-call offer, which mediaRenegotiating and
 * a queued flag serialize; a polite or impolite role settles crossing offers. Call flags are
 * published through a StateFlow, and close resets everything except the factory, which dispose
 * also releases.
 */
package ru.syvano.app.webrtc

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

/**
 * Hilt supplies a single instance, so every injecting screen shares the same connection, tracks
 * and state. The context is the application context, so it outlives any activity.
 */
@Singleton
class WebRTCManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "WebRTC"
    }

    /**
     * Created in initialize and released only in dispose. Its context is shared by the encoder and
     * decoder factories and by the camera's SurfaceTextureHelper, and eglBaseContext exposes it to
     * renderers.
     */
    private var eglBase: EglBase? = null
    /**
     * Null until initialize succeeds. While it is null, createNewPeerConnection refuses to build a
     * connection, so startCall and handleOffer cannot set up a call.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * The current connection. createNewPeerConnection replaces it and close clears it. postIfAlive
     * compares against it by identity to drop work meant for an older connection.
     */
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Whichever channel was registered last. This is either the one this side creates in
     * createNewPeerConnection or one the peer announces through onDataChannel, which then replaces
     * it.
     */
    private var activeDataChannel: DataChannel? = null

    /**
     * Remote candidates held until a remote description is set on the current connection.
     * handleIceCandidate and flushPendingIceCandidates guard it with its own monitor.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    /**
     * True once setRemoteDescription succeeded on the current connection, and reset whenever a
     * connection is created or closed. It decides whether an incoming candidate is added now or
     * buffered.
     */
    @Volatile private var remoteDescriptionReady = false
    /**
     * While true, renegotiateMedia queues instead of starting. createNewPeerConnection,
     * rollbackLocalOffer and close reset it.
     */
    @Volatile internal var mediaRenegotiating = false
    /**
     * Records that renegotiateMedia was refused. maybeRunQueuedRenegotiation replays the request
     * once, however many requests were refused in the meantime.
     */
    @Volatile private var renegotiateQueued = false
    /**
     * Read by handleOffer when a remote offer meets our own unanswered offer. Polite rolls back
     * its own offer; impolite ignores the remote one. The two peers need opposite values for
     * exactly one side to yield.
     */
    @Volatile private var politeNegotiator = false
    /**
     * Non-null means the local video track is attached to the current connection.
     * ensureVideoSenderAdded uses it to add the track only once, and applyRemoteOffer uses it to
     * skip camera setup.
     */
    private var videoSender: RtpSender? = null

    /**
     * Every update copies the current value and changes one field. close replaces it with a fresh
     * WebRTCState.
     */
    private val _state = MutableStateFlow(WebRTCState())
    val state: StateFlow<WebRTCState> = _state

    /**
     * Internal, so other code in the module can emit into it. The extra buffer of 64 lets that
     * many messages wait for slow collectors before an emitter has to suspend.
     */
    internal val _dataFlow = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val dataFlow: SharedFlow<String> = _dataFlow

    /**
     * Built on the first createNewPeerConnection and reused for every later connection.
     */
    private val iceServers: List<PeerConnection.IceServer> by lazy { IceServers.build() }

    /**
     * initialize sets these to wrappers that post to the main looper. They are internal so other
     * classes in the module can invoke them.
     */
    internal var onOfferReady: ((String) -> Unit)? = null
    internal var onAnswerReady: ((String) -> Unit)? = null
    private var onIceCandidate: ((String) -> Unit)? = null
    private var onCallEnded: (() -> Unit)? = null
    internal var onMediaOfferReady: ((String) -> Unit)? = null
    internal var onMediaAnswerReady: ((String) -> Unit)? = null
    /**
     * Stored as given, not wrapped. It therefore runs on whatever thread emits the trace,
     * including WebRTC callback threads.
     */
    internal var traceListener: ((String) -> Unit)? = null

    // Main-looper handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The views registered by the caller. A track is sinked into them when it is attached or when
     * a new track appears, and close nulls both.
     */
    private var _localRenderer: SurfaceViewRenderer? = null
    private var _remoteRenderer: SurfaceViewRenderer? = null

    val localSurfaceView: SurfaceViewRenderer?
        get() = _localRenderer

    val remoteSurfaceView: SurfaceViewRenderer?
        get() = _remoteRenderer

    // Set while an old connection is torn down so its state callbacks don't end the call.
    @Volatile private var suppressStateEvents = false
    
    /**
     * setupCamera replaces it, disposing the previous track first. close disposes it and sets it
     * to null.
     */
    var localVideoTrack: VideoTrack? = null
        private set
    /**
     * The latest remote video track. onAddStream and onAddTrack set it even when no renderer is
     * registered, so a view attached later can still be bound to it.
     */
    private var remoteVideoTrack: VideoTrack? = null
    // Previous remote track, disposed on the next retire or on close.
    private var retiredRemoteTrack: VideoTrack? = null
    /**
     * Non-null while a disconnect deadline is posted. It stops scheduleDisconnectDeadline from
     * stacking a second timer and lets cancelDisconnectDeadline remove the posted runnable.
     */
    @Volatile private var pendingDisconnectRunnable: Runnable? = null

    /**
     * Reads the state flag. setupCamera sets that flag once capture starts, and the toggles update
     * it.
     */
    val isVideoEnabled: Boolean
        get() = _state.value.isCameraOn

    /**
     * Null before initialize succeeds and again after dispose.
     */
    val eglBaseContext: EglBase.Context?
        get() = eglBase?.eglBaseContext

    /**
     * handleOffer reads this flag when a remote offer arrives while our own offer is outstanding,
     * so it must be set before offers can cross.
     */
    fun setNegotiationRole(polite: Boolean) {
        politeNegotiator = polite
        traceListener?.invoke("negotiation role: ${if (polite) "polite" else "impolite"}")
    }

    /**
     * Used only in trace text. Any exception while reading the state yields "unknown" instead of
     * propagating.
     */
    private fun stateName(): String = try {
        peerConnection?.signalingState()?.name ?: "no-pc"
    } catch (e: Exception) { "unknown" }

    // Runs block on the main thread unless pc has been replaced in the meantime.
    internal fun postIfAlive(pc: PeerConnection, block: () -> Unit) {
        // The identity check runs when the block executes, not when it is posted. If
        // createNewPeerConnection or close replaced the connection in between, the block is
        // skipped.
        mainHandler.post {
            if (pc !== peerConnection) {
                Log.d(TAG, "skip post on dead peer connection")
                return@post
            }
            // Exceptions from block are logged here instead of escaping into the main looper.
            try {
                block()
            } catch (e: Exception) {
                Log.e(TAG, "posted action failed: ${e.message}", e)
            }
        }
    }

    /**
     * Replays a queued renegotiateMedia once signaling is STABLE again, for example right after
     * handleAnswer applies an answer. The flag is cleared before posting, so a second call before
     * the post runs does not post twice. If the replay meets a busy or non-STABLE state, it queues
     * itself again.
     */
    internal fun maybeRunQueuedRenegotiation() {
        if (!renegotiateQueued) return
        if (peerConnection?.signalingState() != PeerConnection.SignalingState.STABLE) return
        renegotiateQueued = false
        mainHandler.post { renegotiateMedia() }
    }

    /**
     * Callbacks are replaced on every call, even when the factory already exists. A later call
     * therefore redirects signaling output without rebuilding anything.
     */
    fun initialize(
        offerReady: (String) -> Unit,
        answerReady: (String) -> Unit,
        iceCandidate: (String) -> Unit,
        mediaOfferReady: (String) -> Unit = {},
        mediaAnswerReady: (String) -> Unit = {},
        callEnded: () -> Unit,
        trace: ((String) -> Unit)? = null
    ) {
        // Callbacks are delivered on the main thread.
        // Each wrapper posts to the main looper and catches exceptions there, so a failing caller
        // callback never throws back into the WebRTC thread that triggered it.
        onOfferReady = { sdp -> mainHandler.post { try { offerReady(sdp) } catch (e: Exception) { Log.e(TAG, "onOfferReady error: ${e.message}", e) } } }
        onAnswerReady = { sdp -> mainHandler.post { try { answerReady(sdp) } catch (e: Exception) { Log.e(TAG, "onAnswerReady error: ${e.message}", e) } } }
        onIceCandidate = { json -> mainHandler.post { try { iceCandidate(json) } catch (e: Exception) { Log.e(TAG, "onIceCandidate error: ${e.message}", e) } } }
        onCallEnded = { mainHandler.post { try { callEnded() } catch (e: Exception) { Log.e(TAG, "onCallEnded error: ${e.message}", e) } } }
        onMediaOfferReady = { sdp -> mainHandler.post { try { mediaOfferReady(sdp) } catch (e: Exception) { Log.e(TAG, "onMediaOfferReady error: ${e.message}", e) } } }
        onMediaAnswerReady = { sdp -> mainHandler.post { try { mediaAnswerReady(sdp) } catch (e: Exception) { Log.e(TAG, "onMediaAnswerReady error: ${e.message}", e) } } }
        traceListener = trace

        // Only the first successful call builds the EGL context and factory; later calls stop here
        // after swapping the callbacks.
        if (peerConnectionFactory != null) return

        try {
            // If any step below throws, the exception is logged and the factory stays null, so the
            // next initialize call runs this block again from the start.
            eglBase = EglBase.create()

            // Process-wide native initialization, which the library requires before a factory can
            // be built.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )

            // Encoding goes through H264FirstEncoderFactory wrapped around the default factory,
            // which uses the shared EGL context. The two true arguments are
            // DefaultVideoEncoderFactory's enableIntelVp8Encoder and enableH264HighProfile flags.
            peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(
                    H264FirstEncoderFactory(
                        DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
                    )
                )
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
                .createPeerConnectionFactory()

            Log.d(TAG, "PeerConnectionFactory initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize PeerConnectionFactory: ${e.message}", e)
        }
    }

    // Binds the existing tracks to the given renderers; null keeps the current one.
    fun setupRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        if (local != null) _localRenderer = local
        if (remote != null) _remoteRenderer = remote
        if (local != null) {
            // Removing before adding makes the call repeatable for the same view. If no track
            // exists yet, only the reference is stored, and setupCamera or onAddTrack binds it
            // later.
            try { localVideoTrack?.removeSink(local); localVideoTrack?.addSink(local) }
            catch (e: Exception) { Log.e(TAG, "setupRenderers local sink error: ${e.message}") }
        }
        if (remote != null) {
            try { remoteVideoTrack?.removeSink(remote); remoteVideoTrack?.addSink(remote) }
            catch (e: Exception) { Log.e(TAG, "setupRenderers remote sink error: ${e.message}") }
        }
        Log.d(TAG, "setupRenderers done")
    }

    /**
     * Only the given view is unsinked and sinked again. Any earlier remote view keeps its sink
     * until detachRemoteRenderer is called with that view.
     */
    fun attachRemoteRenderer(rs: SurfaceViewRenderer?) {
        rs ?: return
        _remoteRenderer = rs
        try {
            remoteVideoTrack?.removeSink(rs)
            remoteVideoTrack?.addSink(rs)
        } catch (e: Exception) { Log.e(TAG, "attachRemoteRenderer sink error: ${e.message}") }
        Log.d(TAG, "attachRemoteRenderer done")
    }

    fun detachRemoteRenderer(rs: SurfaceViewRenderer?) {
        rs ?: return
        try { remoteVideoTrack?.removeSink(rs) } catch (e: Exception) { Log.e(TAG, "detachRemoteRenderer sink error: ${e.message}") }
        // The stored reference is cleared only if it is this same view, so detaching a view that
        // was already replaced keeps the newer one registered.
        if (_remoteRenderer === rs) _remoteRenderer = null
    }

    // Detaches the current remote track and keeps it for later disposal instead of disposing it now.
    private fun retireRemoteTrack() {
        try {
            val current = remoteVideoTrack ?: return
            // Unsinking first stops the old track from drawing into the view the next track will
            // use.
            try { _remoteRenderer?.let { current.removeSink(it) } } catch (_: Exception) {}
            // At most one retired track is kept. With remote tracks A, then B, then C, A is
            // retired when B arrives and disposed when C arrives.
            disposeRetiredRemoteTrack()
            retiredRemoteTrack = current
        } catch (e: Exception) {
            Log.e(TAG, "retireRemoteTrack error: ${e.message}")
        } finally {
            // The finally block clears the field even if unsinking throws, so callers can assign
            // the new track right after this call.
            remoteVideoTrack = null
        }
    }

    private fun disposeRetiredRemoteTrack() {
        val retired = retiredRemoteTrack ?: return
        // The field is cleared before dispose, so a dispose that throws cannot leave the disposed
        // track referenced.
        retiredRemoteTrack = null
        try { retired.dispose() } catch (_: Exception) {}
    }

    fun setupLocalRenderer(local: SurfaceViewRenderer?) {
        // Unlike setupRenderers, a null argument here clears the stored local view.
        _localRenderer = local
        if (local != null) {
            try { localVideoTrack?.removeSink(local); localVideoTrack?.addSink(local) }
            catch (e: Exception) { Log.e(TAG, "setupLocalRenderer sink error: ${e.message}") }
        }
    }

    fun removeLocalRenderer(local: SurfaceViewRenderer?) {
        local ?: return
        try { localVideoTrack?.removeSink(local) } catch (e: Exception) { Log.e(TAG, "removeLocalRenderer sink error: ${e.message}") }
        // The stored view is cleared only if it is the one being removed.
        if (_localRenderer === local) _localRenderer = null
    }

    // Makes sure the constraint lists exist before entries are added.
    private fun initMediaConstraints(): MediaConstraints {
        val mc = MediaConstraints()
        // Reflection on the library's mandatory and optional fields. getDeclaredField throws
        // NoSuchFieldException if no field of that name exists.
        val mandatoryField = MediaConstraints::class.java.getDeclaredField("mandatory")
        mandatoryField.isAccessible = true
        if (mandatoryField.get(mc) == null) mandatoryField.set(mc, ArrayList<MediaConstraints.KeyValuePair>())

        val optionalField = MediaConstraints::class.java.getDeclaredField("optional")
        optionalField.isAccessible = true
        if (optionalField.get(mc) == null) optionalField.set(mc, ArrayList<MediaConstraints.KeyValuePair>())
        return mc
    }

    // Closes any existing PeerConnection and creates a new one.
    private fun createNewPeerConnection(): PeerConnection? {
        // Without a factory nothing is torn down, and the old connection stays as it is.
        if (peerConnectionFactory == null) {
            Log.e(TAG, "createNewPeerConnection: peerConnectionFactory is null!")
            return null
        }
        try {
            // Ignore state callbacks from the old connection while it closes.
            suppressStateEvents = true
            try { activeDataChannel?.close() } catch (_: Exception) {}
            try { activeDataChannel?.dispose() } catch (_: Exception) {}
            activeDataChannel = null
            // close ends the session and dispose frees the native object. After dispose the
            // reference must not be used, which is why it is set to null.
            peerConnection?.close()
            peerConnection?.dispose()
            peerConnection = null
        } catch (e: Exception) {
            Log.e(TAG, "Error closing old PeerConnection: ${e.message}")
        } finally {
            // Restored in finally, so a failed teardown cannot leave later ICE state callbacks
            // muted for good.
            suppressStateEvents = false
        }
        // Per-connection negotiation state is reset only after teardown. localAudioTrack and
        // renegotiateQueued survive the reset. Buffered candidates are dropped, which is why
        // handleOffer copies them out before calling this.
        remoteDescriptionReady = false
        mediaRenegotiating = false
        videoSender = null
        pendingIceCandidates.clear()

        return try {
            // Under Unified Plan, media is added and removed per track, which matches the addTrack
            // and removeTrack calls used for video. Continual gathering keeps producing candidates
            // as networks change, and each one goes out through onIceCandidate.
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }

            // createObserver makes a new observer for each connection, but its callbacks write the
            // manager's shared fields rather than anything per connection.
            peerConnection = peerConnectionFactory!!.createPeerConnection(rtcConfig, createObserver())
            if (peerConnection == null) {
                Log.e(TAG, "createNewPeerConnection: createPeerConnection returned null!")
                return null
            }
            
            // Both sides create a channel with this label on every new connection. A channel later
            // announced by the peer through onDataChannel replaces this one as activeDataChannel.
            val dcInit = DataChannel.Init()
            peerConnection?.createDataChannel("sync-channel", dcInit)?.let { setupDataChannelObserver(it) }
            
            Log.d(TAG, "PeerConnection created")
            peerConnection
        } catch (e: Exception) {
            Log.e(TAG, "createNewPeerConnection error: ${e.message}", e)
            null
        }
    }

    private fun setupDataChannelObserver(dc: DataChannel) {
        // The observer receives both the channel and this manager. Whichever channel registers
        // last becomes activeDataChannel; an earlier channel is not closed here.
        dc.registerObserver(DataChannelObserver(dc, this))
        activeDataChannel = dc
    }

    fun sendData(data: String) {
        activeDataChannel?.let {
            val buffer = ByteBuffer.wrap(data.toByteArray(Charsets.UTF_8))
            // The false flag marks the buffer as a text message, not binary data. Only the first
            // 20 characters go to the log.
            it.send(DataChannel.Buffer(buffer, false))
            Log.d(TAG, "Data sent: ${data.take(20)}...")
        } ?: Log.e(TAG, "No DataChannel available")
    }

    /**
     * Caller side. It always starts from a fresh connection and returns silently if none can be
     * made, for example before initialize.
     */
    fun startCall(isVideo: Boolean) {
        val pc = createNewPeerConnection() ?: return

        Log.d(TAG, "startCall: setting up tracks...")
        setupAudio()
        // Order matters: setupCamera creates the track that ensureVideoSenderAdded needs, and the
        // sender must exist before applyVideoQualityCap can cap it. All tracks are added before
        // createOffer so the offer describes them.
        if (isVideo) {
            setupCamera()
            ensureVideoSenderAdded()
            applyVideoQualityCap()
        }

        Log.d(TAG, "Tracks added, creating offer...")

        val constraints = initMediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // An audio call asks only to receive audio. Its offer therefore has no video section, and
        // applyRemoteOffer on the other side keeps that call audio-only.
        if (isVideo) constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))

        // The offer is created on a WebRTC thread. The result is set locally through
        // LocalOfferObserver on the main thread, or dropped if pc was replaced meanwhile.
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                Log.d(TAG, "Offer created, posting setLocalDescription to main...")
                postIfAlive(pc) {
                    Log.d(TAG, "Setting local description on main thread...")
                    pc.setLocalDescription(LocalOfferObserver(this@WebRTCManager, sessionDescription), sessionDescription)
                }
            }
            override fun onCreateFailure(msg: String) { Log.e(TAG, "Create offer failed: $msg") }
            override fun onSetFailure(msg: String) { Log.e(TAG, "Set offer failed: $msg") }
            override fun onSetSuccess() {}
        }, constraints)
    }

    private fun createObserver(): PeerConnection.Observer {
        return object : PeerConnection.Observer {
            override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
                Log.d(TAG, "onSignalingChange: $signalingState")
            }

            /**
             * Runs on a WebRTC thread. Writing a StateFlow value from here is allowed because
             * StateFlow is thread-safe.
             */
            override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
                Log.d(TAG, "onIceConnectionChange: $iceConnectionState")
                traceListener?.invoke("ice-connection: $iceConnectionState")
                when (iceConnectionState) {
                    // Reaching CONNECTED clears any pending disconnect timer and re-applies call
                    // audio mode with the user's current speaker choice.
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        cancelDisconnectDeadline()
                        _state.value = _state.value.copy(isConnected = true)
                        applyCallAudioMode(active = true)
                    }
                    // DISCONNECTED may recover; the call ends only if it lasts past the deadline.
                    PeerConnection.IceConnectionState.DISCONNECTED -> {
                        // The connected flag drops at once. The call ends only if
                        // scheduleDisconnectDeadline's timer fires before CONNECTED returns.
                        _state.value = _state.value.copy(isConnected = false)
                        if (!suppressStateEvents) scheduleDisconnectDeadline()
                    }
                    // FAILED and CLOSED end the call immediately, except while
                    // createNewPeerConnection or close is tearing down a connection with
                    // suppressStateEvents set.
                    PeerConnection.IceConnectionState.FAILED,
                    PeerConnection.IceConnectionState.CLOSED -> {
                        _state.value = _state.value.copy(isConnected = false)
                        if (!suppressStateEvents) {
                            cancelDisconnectDeadline()
                            onCallEnded?.invoke()
                        }
                    }
                    else -> {}
                }
            }

            override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {
                Log.d(TAG, "onIceGatheringChange: $iceGatheringState")
                traceListener?.invoke("ice-gathering: $iceGatheringState")
            }

            override fun onIceCandidate(iceCandidate: IceCandidate) {
                // Built with string templates; a null sdpMid becomes an empty string. Example: mid
                // 0 and index 0 give {"sdpMid":"0","sdpMLineIndex":0,"candidate":"candidate:…"}.
                val json = """{"sdpMid":"${iceCandidate.sdpMid ?: ""}","sdpMLineIndex":${iceCandidate.sdpMLineIndex},"candidate":"${iceCandidate.sdp}"}"""
                // These three regexes feed only the trace. They pick the type from the "typ"
                // token, the transport from a space-delimited udp or tcp, and every distinct
                // dotted-quad address.
                val candType = Regex("typ (\\w+)").find(iceCandidate.sdp ?: "")?.groupValues?.get(1) ?: "?"
                val transport = Regex("\\s(udp|tcp)\\s").find(iceCandidate.sdp ?: "")?.groupValues?.get(1) ?: "?"
                val cIp = Regex("""(\d{1,3}(\.\d{1,3}){3})""").findAll(iceCandidate.sdp ?: "").map { it.value }.distinct().toList()
                Log.d(TAG, "onIceCandidate: ${iceCandidate.sdp}")
                traceListener?.invoke("ice-candidate type=$candType $transport addr=${cIp.joinToString("/")}")
                // Goes out through the main-looper wrapper from initialize. Before initialize sets
                // the wrapper, the candidate is only logged.
                onIceCandidate?.invoke(json)
            }

            override fun onAddStream(mediaStream: MediaStream) {
                Log.d(TAG, "onAddStream: video=${mediaStream.videoTracks?.size} audio=${mediaStream.audioTracks?.size}")
                // Each video track replaces the current remote track and retires the old one, so
                // when a stream has several video tracks, the last one stays bound.
                mediaStream.videoTracks?.forEach { track ->
                    // Keep the track even without a renderer; it is attached once one is set.
                    retireRemoteTrack()
                    remoteVideoTrack = track
                    val rr = _remoteRenderer
                    if (rr != null) track.addSink(rr)
                    else Log.w(TAG, "onAddStream: remoteRenderer null, buffering track")
                }
                // Here remoteVideoEnabled is set even without a renderer. onAddTrack sets it only
                // when a renderer is registered.
                if (mediaStream.videoTracks?.isNotEmpty() == true) {
                    _state.value = _state.value.copy(remoteVideoEnabled = true)
                }
            }

            override fun onRemoveStream(mediaStream: MediaStream) {
                Log.d(TAG, "onRemoveStream")
                // Retires whatever track is current, whichever stream was removed.
                retireRemoteTrack()
                _state.value = _state.value.copy(remoteVideoEnabled = false)
            }

            override fun onRenegotiationNeeded() {
                // Only logged. Renegotiation starts only when the camera toggles call
                // renegotiateMedia.
                Log.d(TAG, "onRenegotiationNeeded")
            }

            override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                Log.d(TAG, "onAddTrack: ${mediaStreams.size} streams")
                traceListener?.invoke("onAddTrack audio=${mediaStreams.firstOrNull()?.audioTracks?.size} video=${mediaStreams.firstOrNull()?.videoTracks?.size}")
                // Only tracks grouped into a stream are handled; the receiver's own track is not
                // read. The identity check keeps the current track from being retired and later
                // disposed when it arrives a second time.
                mediaStreams.forEach { stream ->
                    stream.videoTracks?.forEach { track ->
                        // Bind as soon as the track arrives; without a renderer it is kept for later.
                        if (track !== remoteVideoTrack) retireRemoteTrack()
                        remoteVideoTrack = track
                        val rr = _remoteRenderer
                        if (rr != null) {
                            track.addSink(rr)
                            _state.value = _state.value.copy(remoteVideoEnabled = true)
                        } else Log.w(TAG, "onAddTrack: remoteRenderer null, buffering track")
                    }
                }
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                Log.d(TAG, "onDataChannel received")
                // The peer's channel replaces activeDataChannel, so sendData writes to whichever
                // channel was registered most recently.
                setupDataChannelObserver(dataChannel)
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        }
    }

    /**
     * Applies the peer's answer to our outstanding offer, whether the first one from startCall or
     * an in-call one from renegotiateMedia.
     */
    fun handleAnswer(sdpDescription: String) {
        val pc = peerConnection
        if (pc == null) {
            Log.w(TAG, "handleAnswer: no peer connection, ignoring")
            traceListener?.invoke("answer ignored: no peer connection")
            return
        }
        try {
            // Only an outstanding local offer can take an answer; stale answers are ignored.
            if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                Log.w(TAG, "handleAnswer: unexpected signaling state ${pc.signalingState()}")
                traceListener?.invoke("answer ignored: signaling=${pc.signalingState()}")
                return
            }
            val sdp = SessionDescription(SessionDescription.Type.ANSWER, sdpDescription)
            pc.setRemoteDescription(object : SdpObserver {
                // Runs on a WebRTC thread. Once the answer is set, signaling is STABLE, so
                // buffered candidates can be added and a queued renegotiation can run.
                override fun onSetSuccess() {
                    Log.d(TAG, "Remote answer set successfully")
                    remoteDescriptionReady = true
                    flushPendingIceCandidates()
                    maybeRunQueuedRenegotiation()
                }
                override fun onSetFailure(msg: String) { Log.e(TAG, "Set remote description failed: $msg"); traceListener?.invoke("answer set failed: $msg") }
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(error: String) { Log.e(TAG, "onCreateFailure in handleAnswer: $error") }
            }, sdp)
        } catch (e: Exception) {
            Log.e(TAG, "handleAnswer error: ${e.message}")
        }
    }

    /**
     * Handles the callee side and in-call offers. An existing connection is reused unless it is
     * closed. A new connection is created only when none exists, and only for a non-media offer.
     */
    fun handleOffer(sdpDescription: String, media: Boolean = false) {
        try {
            val existing = peerConnection
            // Holds candidates buffered before any connection existed, because
            // createNewPeerConnection clears the shared buffer.
            val buffered = mutableListOf<IceCandidate>()

            if (existing != null) {
                when (existing.signalingState()) {
                    // Never revive a closed session from a stale offer.
                    PeerConnection.SignalingState.CLOSED -> {
                        Log.w(TAG, "handleOffer: connection closed, ignoring")
                        traceListener?.invoke("offer ignored: connection closed")
                        return
                    }
                    // Glare: both sides sent offers. A polite peer
                    // rolls back its own offer and answers the remote one; an impolite
                    // one keeps its offer — the remote (being polite) rolls back instead.
                    PeerConnection.SignalingState.HAVE_LOCAL_OFFER ->
                        if (politeNegotiator) {
                            Log.d(TAG, "glare: rolling back our local offer")
                            traceListener?.invoke("glare: rollback local offer, then answer remote")
                            rollbackLocalOffer(existing) { applyRemoteOffer(existing, sdpDescription, media) }
                        } else {
                            Log.w(TAG, "glare: remote offer ignored (we are impolite)")
                            traceListener?.invoke("glare: remote offer ignored, local offer wins")
                        }
                    // A remote offer is already being answered.
                    PeerConnection.SignalingState.HAVE_REMOTE_OFFER -> {
                        Log.w(TAG, "handleOffer: remote offer already being answered")
                        traceListener?.invoke("offer ignored: answer already in progress")
                    }
                    else -> applyRemoteOffer(existing, sdpDescription, media)
                }
                // The rollback path finishes asynchronously, so handleOffer returns before the
                // offer is applied.
                return
            }

            // No peer: a media renegotiation offer has nothing to apply to and is ignored.
            if (media) {
                Log.w(TAG, "handleOffer: media offer without peer connection, ignoring")
                traceListener?.invoke("media offer ignored: no peer connection")
                return
            }

            buffered.addAll(pendingIceCandidates)

            val pc = createNewPeerConnection()
            if (pc == null) {
                Log.e(TAG, "handleOffer: failed to create PeerConnection!")
                pendingIceCandidates.addAll(buffered)
                return
            }

            // Candidates that arrived before the offer survive the new connection and are
            // flushed once the remote description is set.
            pendingIceCandidates.addAll(buffered)
            // Example: two candidates arrive before the offer, so the trace shows ice-restored n=2
            // and both are added after the remote offer is set.
            if (buffered.isNotEmpty()) traceListener?.invoke("ice-restored n=${buffered.size}")

            applyRemoteOffer(pc, sdpDescription, media)
        } catch (e: Exception) {
            Log.e(TAG, "handleOffer error: ${e.message}")
            traceListener?.invoke("handleOffer error: ${e.message}")
        }
    }

    // Glare recovery: withdraw our unanswered offer, then proceed with the remote one.
    private fun rollbackLocalOffer(pc: PeerConnection, then: () -> Unit) {
        try {
            // A rolled-back renegotiation offer will never receive its answer. Leaving the flag
            // set would make every later renegotiateMedia queue forever.
            mediaRenegotiating = false
            pc.setLocalDescription(object : SdpObserver {
                // then runs on the main looper only after the rollback succeeds. On failure it
                // never runs, and the remote offer is not applied.
                override fun onSetSuccess() { Log.d(TAG, "Local offer rolled back"); mainHandler.post { then() } }
                override fun onSetFailure(msg: String) { Log.e(TAG, "Rollback failed: $msg"); traceListener?.invoke("rollback failed: $msg") }
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(error: String) {}
            }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
        } catch (e: Exception) {
            Log.e(TAG, "Rollback exception: ${e.message}")
            traceListener?.invoke("rollback exception: ${e.message}")
        }
    }

    /**
     * Local media is prepared before setRemoteDescription so the answer includes it. Audio is
     * always added; camera video is added when the offer has a video section and no video sender
     * exists yet.
     */
    private fun applyRemoteOffer(pc: PeerConnection, sdpDescription: String, isMediaUpgrade: Boolean) {
        val sdp = SessionDescription(SessionDescription.Type.OFFER, sdpDescription)
        traceListener?.invoke("offer applied media=$isMediaUpgrade state=${stateName()}")

        setupAudio()

        val constraints = initMediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // A plain substring test. Any offer containing m=video counts as video, whatever direction
        // that section states.
        val hasVideo = sdpDescription.contains("m=video")
        if (hasVideo) {
            // The videoSender check keeps an in-call offer from restarting the camera when video
            // is already being sent.
            if (videoSender == null) { setupCamera(); ensureVideoSenderAdded(); applyVideoQualityCap() }
            constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }

        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // Runs on a WebRTC thread. Candidates are flushed only now, after the remote
                // description is set, and then the answer is created with the constraints built
                // above.
                remoteDescriptionReady = true
                flushPendingIceCandidates()
                Log.d(TAG, "Remote offer set, creating answer...")
                pc.createAnswer(AnswerCreateObserver(this@WebRTCManager, pc, isMediaUpgrade), constraints)
            }
            override fun onSetFailure(msg: String) { Log.e(TAG, "Set remote offer failed: $msg"); traceListener?.invoke("remote offer set failed: $msg") }
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(msg: String) { Log.e(TAG, "onCreateFailure in handleOffer: $msg") }
        }, sdp)
    }

    fun handleIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        try {
            // sdpMid and sdpMLineIndex tell the connection which media section the candidate
            // belongs to.
            val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, candidate)
            val pc = peerConnection
            // Candidates that arrive before the remote description are held and added by
            // flushPendingIceCandidates. Before that point the peer would reject them. The check and
            // the add share the buffer's lock with the flush, so none is added after its copy.
            synchronized(pendingIceCandidates) {
                if (pc === null || !remoteDescriptionReady) {
                    pendingIceCandidates.add(iceCandidate)
                    traceListener?.invoke("ice-buffered pc=${pc != null} total=${pendingIceCandidates.size}")
                    return
                }
            }
            // Reached only when pc is non-null and the remote description is set; the other case
            // returned inside the lock.
            pc?.addIceCandidate(iceCandidate)
        } catch (e: Exception) {
            Log.e(TAG, "handleIceCandidate error: ${e.message}")
        }
    }

    private fun flushPendingIceCandidates() {
        try {
            // Makes early calls harmless: the buffer stays intact until a remote description is
            // set.
            if (!remoteDescriptionReady) return
            val pc = peerConnection ?: return
            // The buffer is copied and cleared first, under its lock. A failed candidate is then
            // reported and skipped, not retried or kept.
            val candidates = synchronized(pendingIceCandidates) { ArrayList(pendingIceCandidates).also { pendingIceCandidates.clear() } }
            // An empty buffer leaves no trace entry.
            if (candidates.isEmpty()) return
            var added = 0
            for (candidate in candidates) {
                try { pc.addIceCandidate(candidate); added++ }
                catch (e: Exception) { traceListener?.invoke("ice-add-fail ${e.message}") }
            }
            // Example: added=3/4 means one of four candidates threw and was dropped.
            traceListener?.invoke("ice-flush added=$added/${candidates.size}")
        } catch (e: Exception) {
            Log.e(TAG, "flushPendingIceCandidates error: ${e.message}")
        }
    }

    // Returns true if microphone is ON after toggle.
    fun toggleMicrophone(): Boolean {
        val isMicOn = !_state.value.isMicOn
        // With no audio track yet, only the flag changes.
        localAudioTrack?.setEnabled(isMicOn)
        _state.value = _state.value.copy(isMicOn = isMicOn)
        return isMicOn
    }

    // Returns true if the camera change succeeded.
    fun toggleCamera(): Boolean {
        return setVideoEnabled(!_state.value.isCameraOn)
    }

    // Sets the camera state explicitly; returns true on success or if already in that state.
    fun setVideoEnabled(enabled: Boolean): Boolean {
        // Example: setVideoEnabled(true) while isCameraOn is already true returns true without
        // touching the camera or renegotiating.
        if (_state.value.isCameraOn == enabled) return true
        val result = if (enabled) enableVideoInternal() else disableVideoInternal()
        Log.d(TAG, "setVideoEnabled($enabled) -> $result")
        return result
    }

    fun setRemoteVideoEnabled(enabled: Boolean) {
        // Changes only the local display. The remote track is unsinked and, when enabled, sinked
        // again; nothing is sent to the peer.
        _state.value = _state.value.copy(remoteVideoEnabled = enabled)
        try {
            val rs = _remoteRenderer ?: return
            remoteVideoTrack?.removeSink(rs)
            if (enabled) remoteVideoTrack?.addSink(rs)
        } catch (e: Exception) { Log.e(TAG, "setRemoteVideoEnabled sink error: ${e.message}") }
    }

    // Adds the local video track to the connection once; true if a sender exists.
    private fun ensureVideoSenderAdded(): Boolean {
        val track = localVideoTrack ?: return false
        val pc = peerConnection ?: return false
        if (videoSender != null) return true
        return try {
            // The stream id groups the track on the receiving side, where it shows up in
            // onAddTrack's mediaStreams.
            videoSender = pc.addTrack(track, listOf("ARD_stream"))
            if (videoSender != null) Log.d(TAG, "Video sender added to pc") else Log.e(TAG, "addTrack returned null sender")
            videoSender != null
        } catch (e: Exception) {
            Log.e(TAG, "ensureVideoSenderAdded error: ${e.message}")
            false
        }
    }

    /**
     * Reads the sender's parameters, edits the first encoding and writes them back. This caps
     * video at 1.2 Mbit/s and 24 fps, matching the 24 fps capture. With no sender or no encodings,
     * nothing changes.
     */
    private fun applyVideoQualityCap() {
        try {
            val sender = videoSender ?: return
            val params = sender.parameters
            val encoding = params.encodings.firstOrNull() ?: return
            encoding.maxBitrateBps = 1_200_000
            encoding.maxFramerate = 24
            sender.parameters = params
            Log.d(TAG, "video quality cap applied: maxBitrateBps=${encoding.maxBitrateBps}, maxFramerate=${encoding.maxFramerate}")
        } catch (e: Exception) {
            Log.e(TAG, "applyVideoQualityCap error: ${e.message}")
        }
    }

    /**
     * Order matters: a local track must exist before ensureVideoSenderAdded, and the sender before
     * the cap. The flag is set only once the sender exists, and renegotiateMedia then carries the
     * change to the peer in an in-call offer.
     */
    private fun enableVideoInternal(): Boolean {
        if (peerConnection == null) {
            Log.e(TAG, "enableVideo: no peer connection")
            _state.value = _state.value.copy(isCameraOn = false)
            return false
        }
        return try {
            // A track left from an earlier disableVideoInternal is reused. Its capture was stopped
            // there, which is why startCapture runs here again.
            if (localVideoTrack == null) setupCamera()
            localVideoTrack?.setEnabled(true)
            try { _localRenderer?.let { localVideoTrack?.removeSink(it); localVideoTrack?.addSink(it) } } catch (e: Exception) {}
            try { videoCapturer?.startCapture(1280, 720, 24) } catch (e: Exception) {}

            // Without a sender the peer cannot receive video, so the call reports false and the
            // flag is set to off.
            if (!ensureVideoSenderAdded()) {
                traceListener?.invoke("setVideoEnabled:addTrack-failed")
                _state.value = _state.value.copy(isCameraOn = false)
                return false
            }
            applyVideoQualityCap()
            _state.value = _state.value.copy(isCameraOn = true)
            renegotiateMedia()
            true
        } catch (e: Exception) {
            Log.e(TAG, "enableVideo error: ${e.message}", e)
            _state.value = _state.value.copy(isCameraOn = false)
            false
        }
    }

    /**
     * Stops capture and the local preview but keeps the track and capturer for a later enable. The
     * sender is removed so the next offer no longer sends video.
     */
    private fun disableVideoInternal(): Boolean {
        if (peerConnection == null) {
            // With no connection, only the flag is cleared and the call counts as a success.
            _state.value = _state.value.copy(isCameraOn = false)
            return true
        }
        return try {
            try { videoCapturer?.stopCapture() } catch (e: Exception) {}

            localVideoTrack?.let { track ->
                track.setEnabled(false)
                _localRenderer?.let { track.removeSink(it) }
            }

            videoSender?.let { sender ->
                try { peerConnection?.removeTrack(sender) } catch (e: Exception) { Log.e(TAG, "removeTrack error: ${e.message}") }
            }
            // Cleared even if removeTrack threw, so the next enable adds a new sender.
            videoSender = null

            _state.value = _state.value.copy(isCameraOn = false)
            renegotiateMedia()
            true
        } catch (e: Exception) {
            Log.e(TAG, "disableVideo error: ${e.message}", e)
            false
        }
    }

    /**
     * Sends an in-call offer after local media changed. If another renegotiation is running or
     * signaling is not STABLE, it sets renegotiateQueued instead. Example: toggling the camera
     * twice quickly applies both track changes at once, but the second offer waits until
     * maybeRunQueuedRenegotiation finds STABLE.
     */
    private fun renegotiateMedia() {
        val pc = peerConnection ?: return
        if (mediaRenegotiating) {
            Log.d(TAG, "renegotiateMedia: already in progress, queueing")
            traceListener?.invoke("reneg queued: one in progress")
            renegotiateQueued = true
            return
        }
        if (pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            Log.d(TAG, "renegotiateMedia: signaling=${pc.signalingState()}, queueing")
            traceListener?.invoke("reneg queued: signaling=${pc.signalingState()}")
            renegotiateQueued = true
            return
        }
        // This is set before createOffer and cleared once the offer is set locally or on any failure,
        // so a finished or failed attempt does not block later renegotiations.
        mediaRenegotiating = true
        
        // Asks to receive both audio and video, so the offer requests both kinds of media even
        // while the local camera is off.
        val constraints = initMediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))

        // The created offer is set locally on the main thread, as long as pc is still current.
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                postIfAlive(pc) {
                    pc.setLocalDescription(MediaRenegotiationObserver(this@WebRTCManager, sdp), sdp)
                }
            }
            override fun onCreateFailure(msg: String) { mediaRenegotiating = false; Log.e(TAG, "media reneg createOffer failed: $msg") }
            override fun onSetFailure(msg: String) { mediaRenegotiating = false; Log.e(TAG, "media reneg setOffer failed: $msg") }
            override fun onSetSuccess() {}
        }, constraints)
    }

    /**
     * Always rebuilds the whole capture chain: any previous capturer, texture helper and local
     * track are stopped and disposed before new ones are made. Because the old track is disposed,
     * startCall and applyRemoteOffer call this only while no video sender exists.
     */
    private fun setupCamera() {
        try { videoCapturer?.stopCapture() } catch (e: Exception) {}
        try { videoCapturer?.dispose() } catch (e: Exception) {}
        videoCapturer = null
        try { surfaceTextureHelper?.dispose() } catch (e: Exception) {}
        surfaceTextureHelper = null
        
        // Strip previous tracks
        try { _localRenderer?.let { localVideoTrack?.removeSink(it) } } catch (e: Exception) {}
        try { localVideoTrack?.dispose() } catch (e: Exception) {}
        localVideoTrack = null

        try {
            // Without an EGL context, it returns after the teardown with no local track, and
            // ensureVideoSenderAdded then reports false.
            val eglBaseCtx = eglBase?.eglBaseContext ?: return
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseCtx)

            // Prefer the front camera, fall back to the first one.
            val enumerator = Camera2Enumerator(context)
            // Prefers a front-facing camera, then the first listed device. With no cameras the
            // capturer stays null, the block below is skipped and isCameraOn is unchanged.
            val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            videoCapturer = deviceName?.let { enumerator.createCapturer(it, null) } ?: enumerator.deviceNames.firstOrNull()?.let { enumerator.createCapturer(it, null) }

            videoCapturer?.let { capturer ->
                val videoSource = peerConnectionFactory?.createVideoSource(capturer.isScreencast)
                localVideoTrack = peerConnectionFactory?.createVideoTrack("ARD_video", videoSource)
                capturer.initialize(surfaceTextureHelper, context, videoSource?.capturerObserver)
                capturer.startCapture(1280, 720, 24)
                
                _localRenderer?.let { rs ->
                    localVideoTrack?.addSink(rs)
                }
                // Set as soon as capture starts. enableVideoInternal sets it back to false if the
                // sender cannot be added.
                _state.value = _state.value.copy(isCameraOn = true)
                Log.d(TAG, "Camera setup complete")
            }
        } catch (e: Exception) {
            Log.e(TAG, "setupCamera error: ${e.message}")
        }
    }

    private fun setupAudio() {
        try {
            // Call audio mode is set before any track exists, and onIceConnectionChange applies it
            // again on CONNECTED.
            applyCallAudioMode(active = true)
            // The audio track is created only once per call. Both callers have just made a new
            // peer connection, so an existing track is added to that one.
            if (localAudioTrack != null) {
                Log.d(TAG, "Audio track already exists, adding it to the new peer connection")
                localAudioTrack?.let { peerConnection?.addTrack(it) }
                return
            }
            // Empty constraints leave the audio source at the library's defaults.
            val constraints = initMediaConstraints()
            val audioSource = peerConnectionFactory?.createAudioSource(constraints)
            localAudioTrack = peerConnectionFactory?.createAudioTrack("ARD_audio", audioSource)
            // A newly created track always starts enabled, whatever isMicOn holds.
            localAudioTrack?.setEnabled(true)
            localAudioTrack?.let { peerConnection?.addTrack(it) }
            Log.d(TAG, "Audio setup complete")
        } catch (e: Exception) {
            Log.e(TAG, "setupAudio error: ${e.message}")
        }
    }

    // Switches audio to call mode keeping the user's speaker choice, or back to normal.
    private fun applyCallAudioMode(active: Boolean) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (active) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                // Active mode reuses isSpeakerOn, so a choice made with toggleSpeakerphone before
                // CONNECTED is kept.
                audioManager.isSpeakerphoneOn = _state.value.isSpeakerOn
            } else {
                audioManager.mode = AudioManager.MODE_NORMAL
                // Normal mode always turns the speaker off. The state flag itself is reset by
                // close.
                audioManager.isSpeakerphoneOn = false
            }
            Log.d(TAG, "applyCallAudioMode($active) done, speaker=${audioManager.isSpeakerphoneOn}")
        } catch (e: Exception) {
            Log.e(TAG, "applyCallAudioMode error: ${e.message}")
        }
    }

    /**
     * Also forces communication mode, even outside a call. The flag flips even if the AudioManager
     * calls throw.
     */
    fun toggleSpeakerphone(): Boolean {
        val newValue = !_state.value.isSpeakerOn
        _state.value = _state.value.copy(isSpeakerOn = newValue)
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = newValue
            traceListener?.invoke("speaker=$newValue")
        } catch (e: Exception) {
            Log.e(TAG, "toggleSpeakerphone error: ${e.message}")
        }
        return newValue
    }

    // The call ends if ICE stays disconnected for 4 seconds; reconnecting cancels the deadline.
    private fun cancelDisconnectDeadline() {
        // removeCallbacks cancels the runnable only if it has not run yet; a runnable that fires
        // clears the field itself.
        pendingDisconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingDisconnectRunnable = null
    }

    private fun scheduleDisconnectDeadline() {
        // Repeated DISCONNECTED events keep the first timer, so the 4 seconds count from the first
        // event.
        if (pendingDisconnectRunnable != null) return
        val runnable = Runnable {
            pendingDisconnectRunnable = null
            // Checked when the timer fires, so a teardown in progress does not end the call.
            // onCallEnded is already a main-looper wrapper, so this posts once more.
            if (!suppressStateEvents) onCallEnded?.invoke()
        }
        pendingDisconnectRunnable = runnable
        mainHandler.postDelayed(runnable, 4000L)
    }

    /**
     * Ends the call but keeps the factory and EGL context, so a new call can start without
     * initialize. The initialize callbacks stay in place.
     */
    fun close() {
        cancelDisconnectDeadline()
        // Held for the whole teardown so ICE state changes caused by closing the connection do not
        // call onCallEnded.
        suppressStateEvents = true
        // Detach renderers before the tracks are disposed.
        try { _localRenderer?.let { localVideoTrack?.removeSink(it) } } catch (e: Exception) {}
        try { _remoteRenderer?.let { remoteVideoTrack?.removeSink(it) } } catch (e: Exception) {}
        try { activeDataChannel?.close() } catch (e: Exception) {}
        try { activeDataChannel?.dispose() } catch (e: Exception) {}
        try { videoCapturer?.stopCapture() } catch(e: Exception){}
        try { videoCapturer?.dispose() } catch(e: Exception){}
        // The retired track is taken out now and disposed only after the connection is gone.
        val retiredSnapshot = retiredRemoteTrack
        retiredRemoteTrack = null
        // videoSender is not disposed explicitly; it goes with the peer.
        try { peerConnection?.close() } catch(e: Exception){}
        try { peerConnection?.dispose() } catch(e: Exception){}
        // The current remote track belongs to the closed peer; only its reference is dropped.
        peerConnection = null
        videoSender = null
        // Local tracks are disposed after the connection that sent them has been disposed.
        try { localVideoTrack?.dispose() } catch(e: Exception){}
        try { localAudioTrack?.dispose() } catch(e: Exception){}
        retiredSnapshot?.let { try { it.dispose() } catch (_: Exception) {} }
        try { surfaceTextureHelper?.dispose() } catch (e: Exception) {}

        suppressStateEvents = false
        videoCapturer = null; surfaceTextureHelper = null
        localVideoTrack = null; remoteVideoTrack = null
        _localRenderer = null; _remoteRenderer = null
        localAudioTrack = null
        activeDataChannel = null
        // Unlike createNewPeerConnection, close also clears renegotiateQueued, so no queued change
        // carries into the next call.
        pendingIceCandidates.clear()
        remoteDescriptionReady = false
        mediaRenegotiating = false
        renegotiateQueued = false

        // Resets every call flag to a fresh WebRTCState, including mic, camera, speaker and
        // connection.
        _state.value = WebRTCState()

        // Audio mode is restored last, and this also turns the speaker off.
        applyCallAudioMode(active = false)
    }

    /**
     * Final teardown. After this, initialize must run again before any call because the factory
     * and EGL context are gone. close runs first so nothing still uses them.
     */
    fun dispose() {
        close()
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
    }
}
