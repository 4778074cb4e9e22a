/*
 * Runs the WebRTC side of a broadcast from one process-wide object. As host it captures the local
 * camera and microphone once and sends them over a separate PeerConnection for each viewer or
 * speaker token. As watcher it keeps one leg per speaker uid, each with its own connection,
 * renderer and video track. Offers, answers and ICE candidates leave through the on*Ready
 * callbacks set by initCallbacks and come back through the handle* methods; remote ICE that
 * arrives before its remote description is buffered and flushed once the description is applied. A
 * coroutine can poll stats every half second to publish audio levels, and release tears down host,
 * legs, factory and EGL context in that order.
 */
package ru.syvano.app.webrtc

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * WebRTC runs PeerConnection and SdpObserver callbacks on its own threads, not the caller's, so
 * per-token and per-speaker state lives in ConcurrentHashMaps and each ICE buffer's check-and-add
 * shares a lock with its flush.
 */
@Singleton
class BroadcastRTCManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object { private const val TAG = "BrdRTC" }

    /**
     * Created once in ensureFactory; its context feeds the capture texture helper, the encoder and
     * decoder factories, and renderers through eglBaseContext, so it is released last in release.
     */
    private var eglBase: EglBase? = null
    /**
     * Null until ensureFactory succeeds; createPc and startHost treat null as not initialised and
     * return null.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null

    // ── Host-side ──
    // Каждый viewer получает свой PeerConnection, ключ — токен viewer'а.
    private val viewerPcs = java.util.concurrent.ConcurrentHashMap<String, PeerConnection>()
    // Признак, что answer viewer'а уже применён (setRemoteDescription прошёл).
    private val viewerRemoteReady = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    // ICE viewer'а, пришедшие до применения answer; добавляются в flushHostIce.
    private val viewerPendingIce = java.util.concurrent.ConcurrentHashMap<String, MutableList<IceCandidate>>()
    // Локальные камера и микрофон хоста, общие для всех viewer'ов.
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Null when video is off or no camera was found; switchHostCamera and stopHost then do nothing
     * with it.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    /**
     * One track shared by every viewer connection, so setPublishCamEnabled mutes or unmutes the
     * camera for all viewers at once.
     */
    private var hostVideoTrack: VideoTrack? = null
    /**
     * Created by startHost whenever absent, even for audio-only hosts; hasHostAudio reports
     * whether it exists.
     */
    private var hostAudioTrack: AudioTrack? = null
    // The tracks' sources, kept so that stopHost can dispose them after the tracks.
    private var hostVideoSource: org.webrtc.VideoSource? = null
    private var hostAudioSource: org.webrtc.AudioSource? = null

    // ── Watch-side ──
    // Своя зрительская нога на каждого спикера (ключ — uid спикера): pc,
    // привязанный рендерер и принятый видео-трек. remoteReady — offer спикера
    // уже применён; до этого входящие ICE копятся в pendingIce.
    internal class WatchLeg(
        var pc: PeerConnection? = null,
        var renderer: SurfaceViewRenderer? = null,
        var videoTrack: VideoTrack? = null,
        val pendingIce: MutableList<IceCandidate> = mutableListOf(),
        @Volatile var remoteReady: Boolean = false
    )
    private val watchLegs = java.util.concurrent.ConcurrentHashMap<String, WatchLeg>()

    // Колбеки сигналинга и ошибок
    var onHostOfferReady: ((String, String) -> Unit)? = null
    /**
     * Every callback is null until initCallbacks or direct assignment, and each is invoked with ?.
     * so events raised before that are dropped.
     */
    var onSpeakerOfferReady: ((String, String) -> Unit)? = null
    var onHostIceReady: ((String, String) -> Unit)? = null  // (json, viewerToken)
    var onWatchOfferReady: ((String, String) -> Unit)? = null
    /**
     * Receives (candidate JSON, speaker uid) for each local candidate gathered on a watch leg.
     */
    var onWatchIceReady: ((String, String) -> Unit)? = null
    /**
     * Fired after a leg created with video stores an incoming video track and attaches its
     * renderer.
     */
    var onRemoteVideoTrackReady: ((VideoTrack, String) -> Unit)? = null
    /**
     * Receives user-facing messages for factory, camera, connection-creation and offer failures;
     * answer and ICE failures are only logged.
     */
    var onRTCError: ((String) -> Unit)? = null

    /**
     * Decides whether addHostViewer and offerToSpeaker add the camera track; set by startHost,
     * watchHostVideo and, only while no host camera track exists, startWatch.
     */
    private var usesVideo = true

    /**
     * Built on the first createPc, not at injection, and then reused by every connection.
     */
    private val iceServers: List<PeerConnection.IceServer> by lazy { IceServers.build() }

    /**
     * Null before ensureFactory and after release; renderers need it to initialise against the
     * same EGL context.
     */
    val eglBaseContext: EglBase.Context? get() = eglBase?.eglBaseContext
    /**
     * The shared camera track for local preview; null when audio-only or before startHost.
     */
    val hostLocalVideoTrack: VideoTrack? get() = hostVideoTrack
    val hasHostAudio: Boolean get() = hostAudioTrack != null

    // ── Уровень звука ──
    // Раз в 500 мс опрашиваем getStats у уже созданных PC (viewerPcs и ноги
    // watchLegs). По ключу PC — уровень входящего аудио, под ключом "self" —
    // уровень своего микрофона. Результат → _audioLevels (ключ → уровень).
    private val _audioLevels = kotlinx.coroutines.flow.MutableStateFlow<Map<String, Float>>(emptyMap())
    /**
     * Maps a viewer token or speaker uid to its inbound level and "self" to the local mic; keys at
     * or below the threshold are absent rather than zero.
     */
    val audioLevels: kotlinx.coroutines.flow.StateFlow<Map<String, Float>> =
        _audioLevels.asStateFlow()
    /**
     * Held so startAudioLevels can refuse a second loop and stopAudioLevels can cancel it.
     */
    private var levelsJob: kotlinx.coroutines.Job? = null

    fun startAudioLevels(scope: kotlinx.coroutines.CoroutineScope) {
        // A second call while the loop runs is ignored, even with a different scope.
        if (levelsJob?.isActive == true) return
        levelsJob = scope.launch {
            while (isActive) {
                try {
                    val levels = mutableMapOf<String, Float>()
                    // Connections are snapshotted each round, so viewers or legs added or removed
                    // mid-round take effect next round; legs without a pc are skipped.
                    val pcs = ArrayList<Pair<String, PeerConnection>>()
                    for ((token, pc) in viewerPcs) pcs += token to pc
                    for ((speaker, leg) in watchLegs) {
                        val pc = leg.pc ?: continue
                        pcs += speaker to pc
                    }
                    // Таймаут на каждый вызов: getStats может не ответить вовсе.
                    for ((uid, pc) in pcs) {
                        // Each connection gets up to 800 ms; a timeout, a null level or a value at
                        // or below 0.005 leaves the key out. When a viewer token equals a speaker
                        // uid both report under one key and the larger wins, e.g. 0.2 and 0.4 give
                        // 0.4.
                        val lvl = withTimeoutOrNull(800) { InboundLevelCoroutine(this@BroadcastRTCManager, pc)() }
                        if (lvl != null && lvl > 0.005f) levels[uid] = maxOf(levels[uid] ?: 0f, lvl)
                    }
                    // The local mic level is looked up over all snapshot connections within one
                    // 800 ms budget and stored under "self".
                    val mine = withTimeoutOrNull(800) { selfMicLevelFor(this@BroadcastRTCManager, pcs) }
                    if (mine != null && mine > 0.005f) levels["self"] = mine
                    // The whole map is replaced each round, so a key missing this round disappears
                    // for collectors.
                    _audioLevels.value = levels
                } catch (_: Exception) { }
                kotlinx.coroutines.delay(500)
            }
        }
    }

    fun stopAudioLevels() {
        levelsJob?.cancel(); levelsJob = null
        // Clearing the map makes collectors show no levels instead of the last ones.
        _audioLevels.value = emptyMap()
    }

    /**
     * Resolves with the audioLevel of the first inbound-rtp stat whose kind is audio, reading the
     * mediaType member when kind is missing; -1 marks no match and becomes null.
     */
    internal suspend fun inboundAudioLevel(pc: PeerConnection): Float? =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            try {
                pc.getStats(org.webrtc.RTCStatsCollectorCallback { report ->
                    var level: Double = -1.0
                    for (s in report.statsMap.values) {
                        if (s.type != "inbound-rtp") continue
                        val kind = s.members["kind"]?.toString() ?: s.members["mediaType"]?.toString()
                        if (kind != "audio") continue
                        val l = s.members["audioLevel"] as? Number
                        if (l != null) { level = l.toDouble(); break }
                    }
                    // The isActive check keeps a late stats callback from resuming a coroutine
                    // already cancelled, for example by the caller's timeout.
                    if (cont.isActive) cont.resume(if (level < 0.0) null else level.toFloat())
                })
            } catch (_: Exception) { if (cont.isActive) cont.resume(null) { _, _, _ -> } }
        }

    // Уровень своего микрофона — первый PC с заметным уровнем аудио media-source.
    internal suspend fun selfMicLevel(pcs: List<PeerConnection>): Float? {
        // Connections are tried in order with 400 ms each, so n silent connections can take up to
        // n × 400 ms; for levels 0, 0.3 and 0.5 the result is 0.3.
        for (pc in pcs) {
            val v = withTimeoutOrNull(400) { SelfMicLevelCoroutine(this@BroadcastRTCManager, pc)() }
            if (v != null && v > 0.005f) return v
        }
        return null
    }

    /**
     * Same stats pattern as inboundAudioLevel but on media-source stats, which describe local
     * capture; stats without kind are skipped with no fallback, and no match resumes with null.
     */
    internal suspend fun sourceAudioLevel(pc: PeerConnection): Float? =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            try {
                pc.getStats(org.webrtc.RTCStatsCollectorCallback { report ->
                    var level: Double? = null
                    for (s in report.statsMap.values) {
                        if (s.type != "media-source") continue
                        val kind = s.members["kind"]?.toString() ?: continue
                        if (kind != "audio") continue
                        val l = s.members["audioLevel"] as? Number
                        if (l != null) { level = l.toDouble(); break }
                    }
                    if (cont.isActive) cont.resume(level?.toFloat())
                })
            } catch (_: Exception) { if (cont.isActive) cont.resume(null) { _, _, _ -> } }
        }

    // Текущий видео-трек ноги спикера или null, если ноги/трека нет.
    fun watchVideoTrack(speaker: String): VideoTrack? = watchLegs[speaker]?.videoTrack
    fun hasWatchLeg(speaker: String): Boolean = watchLegs.containsKey(speaker)

    // Создаёт пустую ногу спикера, если её ещё нет.
    fun ensureWatchLeg(speaker: String) {
        // getOrPut leaves an existing leg untouched, so its pc, renderer, track and buffers
        // survive.
        watchLegs.getOrPut(speaker) { WatchLeg() }
    }

    // Вкл/выкл локальный микрофон, отправляемый viewer'ам.
    fun setPublishMicEnabled(on: Boolean) { try { hostAudioTrack?.setEnabled(on) } catch (_: Exception) {} }
    // Вкл/выкл локальную камеру, отправляемую viewer'ам.
    fun setPublishCamEnabled(on: Boolean) { try { hostVideoTrack?.setEnabled(on) } catch (_: Exception) {} }
    /**
     * Stores track as the speaker's video track, creating the leg if needed, and makes the leg's
     * renderer, if any, show it; runs under the leg lock shared with attachWatchRenderer,
     * detachWatchRenderer and onTrack.
     */
    fun attachWatchTrack(track: VideoTrack, speaker: String) {
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        synchronized(leg) {
            if (leg.videoTrack !== track) {
                // Новый трек: снимаем рендерер со старого, освобождаем старый
                // и вешаем рендерер на новый.
                try { leg.renderer?.let { leg.videoTrack?.removeSink(it) } } catch (_: Exception) {}
                // The replaced track is disposed here, so callers must not keep using it.
                try { leg.videoTrack?.dispose() } catch (_: Exception) {}
                leg.videoTrack = track
                // Removing before adding leaves the renderer attached once even if it already was
                // a sink of this track.
                try { leg.renderer?.let { track.removeSink(it); track.addSink(it) } }
                catch (e: Exception) { Log.e(TAG, "attachWatchTrack sink error: ${e.message}") }
            } else {
                // Тот же трек: переподключаем рендерер заново.
                try { leg.renderer?.let { track.removeSink(it); track.addSink(it) } }
                catch (e: Exception) { Log.e(TAG, "attachWatchTrack re-sink error: ${e.message}") }
            }
        }
    }
    /**
     * Binds a renderer to the speaker's leg and attaches it to the current track if one exists;
     * otherwise onTrack or attachWatchTrack attaches it later. A null renderer is ignored, unlike
     * startWatch, which stores null.
     */
    fun attachWatchRenderer(renderer: SurfaceViewRenderer?, speaker: String) {
        if (renderer == null) return
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        synchronized(leg) {
            if (leg.renderer !== renderer) {
                // A different renderer replaces the old one, which then stops receiving frames
                // from this track.
                try { leg.videoTrack?.removeSink(leg.renderer) } catch (_: Exception) {}
            }
            leg.renderer = renderer
            try {
                leg.videoTrack?.removeSink(renderer)
                leg.videoTrack?.addSink(renderer)
            } catch (e: Exception) { Log.e(TAG, "attachWatchRenderer sink error: ${e.message}") }
        }
    }
    /**
     * Called from onTrack with the leg lock held; with no bound renderer nothing happens and a
     * later attachWatchRenderer does the attach.
     */
    private fun attachWatchTrackSink(leg: WatchLeg, track: VideoTrack) {
        val renderer = leg.renderer ?: return
        try { track.removeSink(renderer); track.addSink(renderer) }
        catch (e: Exception) { Log.e(TAG, "onTrack sink error: ${e.message}") }
    }

    /**
     * Builds the factory once; every path that needs a connection or track calls it first. On an
     * exception the factory stays null, so the next call tries again.
     */
    private fun ensureFactory() {
        if (peerConnectionFactory != null) return
        try {
            // The EGL base must exist before the factories, because the encoder, decoder and
            // texture helper all take its context.
            eglBase = EglBase.create()
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
            // Кодировщик — обёртка над стандартным, предпочитающая H.264;
            // декодер стандартный.
            peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(
                    H264FirstEncoderFactory(
                        org.webrtc.DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
                    )
                )
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
                .createPeerConnectionFactory()
            Log.d(TAG, "PeerConnectionFactory initialized")
        } catch (e: Exception) {
            Log.e(TAG, "ensureFactory error: ${e.message}", e)
        }
    }

    /**
     * Replaces all seven callbacks in one step; earlier handlers are overwritten.
     */
    fun initCallbacks(
        onHostOffer: (String, String) -> Unit,
        onSpeakerOffer: (String, String) -> Unit,
        onHostIce: (String, String) -> Unit,
        onWatchOffer: (String, String) -> Unit,
        onWatchIce: (String, String) -> Unit,
        onRemoteTrack: (VideoTrack, String) -> Unit,
        onError: (String) -> Unit
    ) {
        onHostOfferReady = onHostOffer
        onSpeakerOfferReady = onSpeakerOffer
        onHostIceReady = onHostIce
        onWatchOfferReady = onWatchOffer
        onWatchIceReady = onWatchIce
        onRemoteVideoTrackReady = onRemoteTrack
        onRTCError = onError
    }

    /**
     * Returns null when the factory cannot be built or the library rejects the configuration;
     * callers report that through onRTCError.
     */
    private fun createPc(observer: PeerConnection.Observer): PeerConnection? {
        ensureFactory()
        val factory = peerConnectionFactory ?: return null
        val config = PeerConnection.RTCConfiguration(iceServers)
        // The transceiver-based onTrack that watch legs rely on is a Unified Plan callback.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // Continual gathering keeps producing candidates after the first gathering ends; the
        // observers forward each as it appears.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        return try { factory.createPeerConnection(config, observer) }
        catch (e: Exception) { Log.e(TAG, "createPc error: ${e.message}", e); null }
    }

    // ═══════════════════════════════════════════════════════
    //  HOST — локальные камера (если useVideo) и микрофон.
    //  Возвращает VideoTrack для локального превью (null если только аудио).
    //  PeerConnection'ы viewer'ов создаются отдельно (addHostViewer/offerToSpeaker).
    // ═══════════════════════════════════════════════════════
    fun startHost(useVideo: Boolean, width: Int = 1280, height: Int = 720, fps: Int = 24): VideoTrack? {
        // Tracks already created are reused, so a repeat call only adds what is missing; usesVideo
        // is set even if initialisation then fails.
        ensureFactory()
        usesVideo = useVideo
        val factory = peerConnectionFactory ?: run {
            onRTCError?.invoke("WebRTC не инициализирован")
            return null
        }
        return try {
            // The camera opens only once; with no camera the helper is still created, no track is
            // made and the host runs audio-only.
            if (useVideo && hostVideoTrack == null) {
                // SurfaceTextureHelper нужен для CameraVideoCapturer.initialize().
                surfaceTextureHelper =
                    SurfaceTextureHelper.create("BroadcastCapture", eglBase?.eglBaseContext)
                val enumerator = Camera2Enumerator(context)
                // Фронтальная камера, иначе первая доступная.
                val frontName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                videoCapturer = frontName?.let { enumerator.createCapturer(it, null) }
                    ?: enumerator.deviceNames.firstOrNull()?.let { enumerator.createCapturer(it, null) }

                // The track exists before capture starts, and the capturer is initialised with the
                // source's observer so frames flow into it.
                videoCapturer?.let { cap ->
                    val videoSource = factory.createVideoSource(cap.isScreencast).also { hostVideoSource = it }
                    hostVideoTrack = factory.createVideoTrack("ARD_video", videoSource)
                    cap.initialize(surfaceTextureHelper, context, videoSource.capturerObserver)
                    cap.startCapture(width, height, fps)
                    Log.d(TAG, "Host camera started ${width}x$height")
                }
            }
            // Audio starts whatever useVideo says.
            if (hostAudioTrack == null) {
                val audioSource = factory.createAudioSource(MediaConstraints()).also { hostAudioSource = it }
                hostAudioTrack = factory.createAudioTrack("ARD_audio", audioSource)
            }
            // Returns the current camera track, which may come from an earlier call even when this
            // one passed useVideo false.
            hostVideoTrack
        } catch (e: Exception) {
            Log.e(TAG, "startHost error: ${e.message}", e)
            onRTCError?.invoke("Не удалось запустить камеру")
            null
        }
    }

    /**
     * This flag is shared by host and watch sides. It decides whether later addHostViewer calls
     * attach video; each watch leg's onTrack follows the video flag it was created with.
     */
    fun watchHostVideo(video: Boolean) { usesVideo = video }

    // Переключить фронтальную/тыльную камеру
    fun switchHostCamera() {
        try {
            videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    Log.d(TAG, "camera switched front=$isFrontCamera")
                }
                override fun onCameraSwitchError(err: String?) {
                    Log.e(TAG, "camera switch error: $err")
                    onRTCError?.invoke("Не удалось переключить камеру")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "switchCamera error: ${e.message}", e)
            onRTCError?.invoke("Не удалось переключить камеру")
        }
    }

    // ── Per-viewer хост-PC ──
    // Создаёт PC для viewer'а, добавляет локальные треки и шлёт offer через
    // onHostOfferReady.
    fun addHostViewer(token: String) {
        // One connection per token: a repeat call, or a token already used by offerToSpeaker, is
        // ignored.
        if (viewerPcs.containsKey(token)) return
        val pc = createPc(object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                // A failed or closed ICE connection removes the viewer, which closes and disposes
                // this same connection.
                if (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.CLOSED) removeHostViewer(token)
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidate(candidate: IceCandidate?) {
                if (candidate == null) return
                // Candidates go out as JSON tagged with the token so the receiver can route them.
                onHostIceReady?.invoke(iceToJson(candidate), token)
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dataChannel: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
            override fun onTrack(transceiver: org.webrtc.RtpTransceiver?) {}
        }) ?: run { onRTCError?.invoke("Не удалось создать PeerConnection"); return }
        // Registered before the offer exists so an answer or ICE for this token finds a
        // connection.
        viewerPcs[token] = pc
        viewerRemoteReady[token] = false
        try {
            // Video is added only if the camera runs and usesVideo is true when this viewer joins;
            // changing it later does not affect existing viewers.
            if (usesVideo) hostVideoTrack?.let { pc.addTrack(it, listOf("ARD_stream")) }
            hostAudioTrack?.let { pc.addTrack(it, listOf("ARD_stream")) }
            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    val s = sdp ?: return
                    pc.setLocalDescription(object : SdpObserver {
                        // The offer is handed out only after it became the local description, so
                        // the returning answer can be applied.
                        override fun onSetSuccess() { onHostOfferReady?.invoke(s.description, token) }
                        override fun onSetFailure(msg: String) { onRTCError?.invoke("Local desc: $msg") }
                        override fun onCreateFailure(msg: String) {}
                        override fun onCreateSuccess(p: SessionDescription?) {}
                    }, s)
                }
                override fun onCreateFailure(msg: String) { onRTCError?.invoke("Host offer failed: $msg") }
                override fun onSetSuccess() {}
                override fun onSetFailure(msg: String) {}
            }, MediaConstraints())
        } catch (e: Exception) {
            Log.e(TAG, "addHostViewer addTrack/offer error: ${e.message}", e)
            // A failure before the offer undoes the registration so a later call can retry the
            // token.
            removeHostViewer(token)
        }
    }

    // То же для спикера: offer уходит через onSpeakerOfferReady.
    fun offerToSpeaker(token: String) {
        // Blank tokens are ignored; speakers share viewerPcs with viewers, so their answers and
        // ICE go through handleHostAnswer and handleHostIce.
        if (token.isBlank()) return
        if (viewerPcs.containsKey(token)) return
        val pc = createPc(object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                if (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.CLOSED) removeHostViewer(token)
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidate(candidate: IceCandidate?) {
                if (candidate == null) return
                onHostIceReady?.invoke(iceToJson(candidate), token)
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dataChannel: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
            override fun onTrack(transceiver: org.webrtc.RtpTransceiver?) {}
        }) ?: run { onRTCError?.invoke("Не удалось создать PeerConnection"); return }
        viewerPcs[token] = pc
        viewerRemoteReady[token] = false
        try {
            if (usesVideo) hostVideoTrack?.let { pc.addTrack(it, listOf("ARD_stream")) }
            hostAudioTrack?.let { pc.addTrack(it, listOf("ARD_stream")) }
            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    val s = sdp ?: return
                    pc.setLocalDescription(object : SdpObserver {
                        // Only the callback differs from addHostViewer: the offer goes to
                        // onSpeakerOfferReady.
                        override fun onSetSuccess() { onSpeakerOfferReady?.invoke(s.description, token) }
                        override fun onSetFailure(msg: String) { onRTCError?.invoke("Local desc: $msg") }
                        override fun onCreateFailure(msg: String) {}
                        override fun onCreateSuccess(p: SessionDescription?) {}
                    }, s)
                }
                override fun onCreateFailure(msg: String) { onRTCError?.invoke("Speaker offer failed: $msg") }
                override fun onSetSuccess() {}
                override fun onSetFailure(msg: String) {}
            }, MediaConstraints())
        } catch (e: Exception) {
            Log.e(TAG, "offerToSpeaker addTrack/offer error: ${e.message}", e)
            removeHostViewer(token)
        }
    }

    /**
     * Applies a viewer's or speaker's answer; unknown tokens and answers after the first
     * successful one are ignored.
     */
    fun handleHostAnswer(token: String, sdp: String) {
        try {
            val pc = viewerPcs[token] ?: return
            if (viewerRemoteReady[token] == true) return
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    // The flag is set before the flush so candidates arriving during the flush are
                    // added directly instead of into a buffer nobody drains.
                    viewerRemoteReady[token] = true
                    flushHostIce(token)
                }
                // On failure the flag stays false, so candidates stay buffered and a later answer
                // can still be tried.
                override fun onSetFailure(msg: String) { Log.e(TAG, "host setRemote answer failed for $token: $msg") }
                override fun onCreateSuccess(p: SessionDescription?) {}
                override fun onCreateFailure(msg: String) {}
            }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
        } catch (e: Exception) { Log.e(TAG, "handleHostAnswer error: ${e.message}", e) }
    }

    fun handleHostIce(token: String, candidateJson: String) {
        val parts = parseIce(candidateJson) ?: return
        // Candidates for a token with no answer yet, including unknown tokens, are buffered. They
        // are dropped if removeHostViewer runs. The check and the add share a lock with the
        // flush, so none lands in a buffer that the flush has already taken.
        synchronized(viewerPendingIce) {
            if (viewerRemoteReady[token] != true) {
                viewerPendingIce.getOrPut(token) { mutableListOf() }
                    .add(IceCandidate(parts.first, parts.second, parts.third))
                return
            }
        }
        try {
            // If the token was removed after the check there is no connection and the candidate is
            // dropped.
            viewerPcs[token]?.addIceCandidate(IceCandidate(parts.first, parts.second, parts.third))
        } catch (e: Exception) { Log.e(TAG, "handleHostIce error: ${e.message}", e) }
    }

    private fun flushHostIce(token: String) {
        // Taking the list under the lock shared with handleHostIce applies each buffered candidate
        // at most once.
        val buf = synchronized(viewerPendingIce) { viewerPendingIce.remove(token) } ?: return
        // If the connection was removed meanwhile, the taken buffer is discarded.
        val pc = viewerPcs[token] ?: return
        try { for (c in buf) pc.addIceCandidate(c) }
        catch (e: Exception) { Log.e(TAG, "flushHostIce error: ${e.message}", e) }
    }

    /**
     * Called by the observers on FAILED or CLOSED as well as by callers; an unknown token makes
     * every step a no-op, so repeated removal does nothing.
     */
    fun removeHostViewer(token: String) {
        val pc = viewerPcs.remove(token)
        try { pc?.close() } catch (e: Exception) { Log.e(TAG, "removeHostViewer close error: ${e.message}", e) }
        try { pc?.dispose() } catch (e: Exception) { Log.e(TAG, "removeHostViewer dispose error: ${e.message}", e) }
        viewerRemoteReady.remove(token)
        viewerPendingIce.remove(token)
    }

    fun stopHost() {
        // Viewer connections go first so none still sends the tracks when they are disposed.
        for (token in viewerPcs.keys.toList()) removeHostViewer(token)
        // Capture is stopped before the capturer, texture helper, tracks and sources are disposed.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
        try { hostVideoTrack?.dispose() } catch (_: Exception) {}
        try { hostAudioTrack?.dispose() } catch (_: Exception) {}
        // Tracks are disposed before their sources.
        try { hostVideoSource?.dispose() } catch (_: Exception) {}
        try { hostAudioSource?.dispose() } catch (_: Exception) {}
        // Nulling the fields lets a later startHost rebuild camera and audio from scratch.
        videoCapturer = null; surfaceTextureHelper = null
        hostVideoTrack = null; hostAudioTrack = null
        hostVideoSource = null; hostAudioSource = null
    }

    // ═══════════════════════════════════════════════════════
    //  WATCH PeerConnection — приём offer от спикера
    // ═══════════════════════════════════════════════════════
    // Создаёт PC ноги спикера, если его ещё нет.
    fun ensureWatchPc(speaker: String, video: Boolean) {
        // Unlike startWatch, this keeps an existing leg's remoteReady flag and buffered ICE.
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        if (leg.pc != null) return  // уже создан
        createLegPc(speaker, video)
    }

    /**
     * Prepares a speaker leg for a new offer: binds the renderer, which may be null, resets the
     * ready flag, drops stale buffered ICE, and creates a connection only if the leg has none.
     */
    fun startWatch(renderer: SurfaceViewRenderer?, video: Boolean, speaker: String) {
        ensureFactory()
        // A host publishing its camera keeps sending it to later viewers, whatever this leg is.
        if (hostVideoTrack == null) usesVideo = video
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        leg.renderer = renderer
        // Новый цикл: сбрасываем remoteReady и накопленные ICE.
        leg.remoteReady = false
        leg.pendingIce.clear()
        // An existing connection is reused with its old video setting, since createLegPc fixes
        // video in its observer.
        if (leg.pc == null) createLegPc(speaker, video)
        // sink подключится в onTrack, когда придёт трек.
    }

    /**
     * The video flag is captured by onTrack, so it cannot change for this connection afterwards.
     */
    private fun createLegPc(speaker: String, video: Boolean) {
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        try {
            leg.pc = createPc(object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
                // Состояние соединения ноги не отслеживается.
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidate(candidate: IceCandidate?) {
                    if (candidate == null) return
                    // Local candidates go out tagged with the speaker uid for routing back to that
                    // speaker.
                    onWatchIceReady?.invoke(iceToJson(candidate), speaker)
                }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(dataChannel: org.webrtc.DataChannel?) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
                override fun onTrack(transceiver: org.webrtc.RtpTransceiver?) {
                    val track = transceiver?.receiver?.track()
                    // Audio tracks are not stored. Video tracks are taken only on a leg created
                    // with video on.
                    if (track != null && video && track is VideoTrack) {
                        // Storing the track and attaching the sink under the leg lock keeps this
                        // from interleaving with attachWatchRenderer or attachWatchTrack.
                        synchronized(leg) {
                            leg.videoTrack = track
                            attachWatchTrackSink(leg, track)
                        }
                        onRemoteVideoTrackReady?.invoke(track, speaker)
                    }
                }
            })
            // createPc returns null instead of throwing, so failure is reported here.
            if (leg.pc == null) onRTCError?.invoke("Не удалось создать PeerConnection")
        } catch (e: Exception) {
            Log.e(TAG, "startWatch error: ${e.message}", e)
        }
    }

    /**
     * An offer for a speaker whose leg has no connection is dropped, though an empty leg is still
     * created; ensureWatchPc or startWatch must run first.
     */
    fun handleWatchOffer(sdp: String, speaker: String) {
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        val pc = leg.pc ?: return
        try {
            pc.setRemoteDescription(WatchOfferRemoteObserver(leg, this, speaker, pc), SessionDescription(SessionDescription.Type.OFFER, sdp))
        } catch (e: Exception) { Log.e(TAG, "handleWatchOffer error: ${e.message}", e) }
    }

    /**
     * An unparsable candidate is dropped after the leg is created.
     */
    fun handleWatchIce(candidateJson: String, speaker: String) {
        val leg = watchLegs.getOrPut(speaker) { WatchLeg() }
        val parts = parseIce(candidateJson) ?: return
        val cand = IceCandidate(parts.first, parts.second, parts.third)
        // Candidates wait until the speaker's offer is applied. Adding them earlier would fail
        // with no remote description. The check and the add share the buffer's lock with the flush.
        synchronized(leg.pendingIce) {
            if (!leg.remoteReady) {
                leg.pendingIce.add(cand)
                // Only the first 8 characters of the uid are logged.
                Log.d(TAG, "watch-ice buffered speaker=${speaker.take(8)} total=${leg.pendingIce.size}")
                return
            }
        }
        try { leg.pc?.addIceCandidate(cand); Log.d(TAG, "watch-ice added speaker=${speaker.take(8)}") }
        catch (e: Exception) { Log.e(TAG, "handleWatchIce error: ${e.message}", e) }
    }

    // Слить буферные remote-ICE ноги; действует только после setRemoteDescription
    // (remoteReady=true).
    internal fun flushWatchIce(speaker: String) {
        // Until the offer is applied the buffer is kept for a later flush.
        val leg = watchLegs[speaker] ?: return
        if (!leg.remoteReady) return
        // The buffer is copied and cleared before adding, under its lock, so each candidate is
        // applied once and none is added after the copy.
        val buf = synchronized(leg.pendingIce) { ArrayList(leg.pendingIce).also { leg.pendingIce.clear() } }
        if (buf.isEmpty()) return
        // If the connection is gone the copied candidates are discarded.
        val pc = leg.pc ?: return
        try { for (c in buf) pc.addIceCandidate(c) }
        catch (e: Exception) { Log.e(TAG, "flushWatchIce error: ${e.message}", e) }
    }

    fun stopWatch(speaker: String) {
        // The leg leaves the map first, so later calls for this speaker start with a fresh leg;
        // its video track is not disposed here.
        val leg = watchLegs.remove(speaker) ?: return
        // Сначала снимаем рендерер с трека, затем закрываем PC.
        try { leg.renderer?.let { leg.videoTrack?.removeSink(it) } }
        catch (e: Exception) { Log.e(TAG, "stopWatch sink remove error: ${e.message}", e) }
        // The field is cleared before closing so the leg no longer points at a closed connection.
        val pc = leg.pc; leg.pc = null
        try { pc?.close() }
        catch (e: Exception) { Log.e(TAG, "stopWatch pc close error: ${e.message}", e) }
        try { pc?.dispose() }
        catch (e: Exception) { Log.e(TAG, "stopWatch pc dispose error: ${e.message}", e) }
    }

    // Завершить все ноги просмотра.
    fun stopWatch() { for (uid in watchLegs.keys.toList()) stopWatch(uid) }

    // Снимает рендерер с трека ноги, не трогая PC.
    fun detachWatchRenderer(renderer: SurfaceViewRenderer?, speaker: String) {
        // Null renderers are ignored; the leg's field is cleared only if it holds this renderer,
        // so detaching a stale view keeps the current one bound.
        if (renderer == null) return
        val leg = watchLegs[speaker] ?: return
        synchronized(leg) {
            try { leg.videoTrack?.removeSink(renderer) }
            catch (e: Exception) { Log.e(TAG, "detachWatchRenderer error: ${e.message}") }
            if (leg.renderer === renderer) leg.renderer = null
        }
    }

    /**
     * Connections and tracks are torn down before the factory that made them, and EGL last;
     * ensureFactory rebuilds both on next use.
     */
    fun release() {
        stopHost(); stopWatch()
        try { peerConnectionFactory?.dispose() } catch (_: Exception) {}
        try { eglBase?.release() } catch (_: Exception) {}
        peerConnectionFactory = null; eglBase = null
    }

    // ── Хелперы ICE ──
    private fun iceToJson(c: IceCandidate): String =
        "{\"sdpMid\":\"${c.sdpMid}\",\"sdpMLineIndex\":${c.sdpMLineIndex},\"candidate\":\"${c.sdp}\"}"

    // Разбирает ICE-кандидат из JSON; null при ошибке разбора.
    private fun parseIce(json: String): Triple<String, Int, String>? {
        // Reads the field names iceToJson writes; missing fields fall back to defaults, e.g.
        // {"sdpMid":"0","candidate":"c"} gives ("0", 0, "c"), and only malformed JSON, a
        // non-object or a wrongly typed field yields null.
        return try {
            val obj = JsonParser.parseString(json).asJsonObject
            Triple(
                obj.get("sdpMid")?.asString ?: "",
                obj.get("sdpMLineIndex")?.asInt ?: 0,
                obj.get("candidate")?.asString ?: ""
            )
        } catch (e: Exception) {
            Log.e(TAG, "parseIce error: ${e.message}")
            null
        }
    }
}
