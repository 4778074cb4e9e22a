/*
 * Runs one voice or video call at a time: it turns signaling events from the WebSocket client into
 * call state, and turns WebRTC callbacks back into signaling messages to the current peer.
 * Incoming frames enter through observeCallEvents and go to the handle* methods, which update
 * callState and drive webRTCManager. The callbacks registered in initWebRTC send offers, answers,
 * ICE candidates and media renegotiation through wsClient, always addressed to the peerToken in
 * the state at that moment. The volatile flags userClosed, remoteTerminating, endSent,
 * acceptInProgress and resetting are shared by all paths, and decide who sends call-end and which
 * outcome text the UI shows. Every teardown ends in resetCallInternal or resetOnLocalDeath, and
 * most of them upload the local trace file first through flushTrace.
 */
package ru.syvano.app.ui.calls

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.CrashLogBody
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.data.ws.WsEvent
import ru.syvano.app.service.CallForegroundService
import ru.syvano.app.service.CallNotifier
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.RingDiag
import ru.syvano.app.webrtc.WebRTCManager

/**
 * Manages WebRTC call lifecycle and call-related WebSocket signaling.
 */
@HiltViewModel
class CallViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val wsClient: WebSocketClient,
    private val prefs: PrefsManager,
    private val api: MilanaApi,
    val webRTCManager: WebRTCManager
) : ViewModel() {

    /**
     * The one source of call state; a default CallState() means no call. Most handlers check
     * isActive first. The state is replaced whole when a call starts or an offer arrives, and
     * copied with changes when a call is accepted.
     */
    private val _callState = MutableStateFlow(CallState())
    val callState: StateFlow<CallState> = _callState

    // One-shot outcome text describing why the last call ended (empty once consumed).
    private val _callOutcome = MutableStateFlow("")
    /**
     * Only startCall, handleCallOffer and consumeOutcome clear this. The reset methods leave it,
     * so a message set just before a reset stays visible after the state has gone back to idle.
     */
    val callOutcome: StateFlow<String> = _callOutcome

    // One-shot; scope of a call-limit block, set from the CallLimit event.
    // Consume via consumeLimitReason().
    private val _callLimitReason = MutableStateFlow<String?>(null)
    /**
     * Only the CallLimit branch of observeCallEvents sets it, so a limit stop carries no
     * callOutcome text and shows this scope instead.
     */
    val callLimitReason: StateFlow<String?> = _callLimitReason

    /**
     * Filled by loadPeerInfo and set back to empty at the start of each lookup.
     */
    private val _peerName = MutableStateFlow("")
    val peerName: StateFlow<String> = _peerName

    private val _peerHasAvatar = MutableStateFlow(false)
    val peerHasAvatar: StateFlow<Boolean> = _peerHasAvatar

    /**
     * Used only to parse ICE candidate JSON in handleCallIce.
     */
    private val gson = Gson()
    /**
     * An incoming offer SDP waiting for acceptCall; the empty string means none. It is cleared
     * when it is fed to webRTCManager and by both reset methods.
     */
    private var pendingOfferSdp = ""
    /**
     * The coroutine in which acceptCall waits for an offer; both reset methods cancel it so that
     * it cannot feed an offer into a call that has already ended.
     */
    private var acceptJob: Job? = null
    /**
     * The coroutine in which startCall waits for the WebSocket. Keeping it lets a reset, or a
     * second startCall, cancel a pending outgoing call.
     */
    private var startWaitJob: Job? = null

    // userClosed — пользователь сам завершил (rejectCall/endCall); remoteTerminating — завершение
    // пришло с сервера (не отправлять call-end в ответ); resetting — защита от повторного входа в сброс.
    @Volatile private var userClosed: Boolean = false
    @Volatile private var remoteTerminating: Boolean = false
    /**
     * Also set on remote-terminate and block paths where nothing was sent, because it is the flag
     * that stops resetOnLocalDeath from answering with a call-end of its own.
     */
    @Volatile private var endSent: Boolean = false // call-end уже отправлен в текущем вызове
    @Volatile private var resetting: Boolean = false
    /**
     * True from the start of acceptCall until the offer has been fed or the wait has ended. While
     * it is true, a repeated acceptCall is ignored, and handleCallOffer only stores the SDP and
     * leaves the state alone.
     */
    @Volatile private var acceptInProgress: Boolean = false

    // Было ли ICE-соединение установлено — от этого зависит сообщение при local-death.
    @Volatile private var everConnected: Boolean = false

    /**
     * Both connectWs and observeCallEvents launch coroutines and return at once; initWebRTC
     * registers its callbacks synchronously.
     */
    init {
        connectWs()
        observeCallEvents()
        initWebRTC()
    }

    // Ждём, пока WS подключится (до timeoutMs), сбрасывая backoff и перезапуская коннект при необходимости.
    private suspend fun ensureWsReady(timeoutMs: Long): Boolean {
        // Polls every 250 ms until the deadline. For example, timeoutMs = 15000 allows about 60
        // checks. The final return checks again, so a connection that comes up during the last
        // delay still counts.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (wsClient.isConnected) return true
            // The client is restarted only when it is neither connected nor connecting.
            // isConnecting is read again after the backoff reset, so connectWs is called only if
            // the reset has not already started a connection.
            if (!wsClient.isConnecting) {
                wsClient.resetReconnectBackoff()
                if (!wsClient.isConnecting) connectWs()
            }
            delay(250)
        }
        return wsClient.isConnected
    }

    private fun connectWs() {
        // Polls the token flow 32 times at 250 ms, so it waits up to 8 s. With no token it gives
        // up quietly, and ensureWsReady keeps calling it while it polls.
        viewModelScope.launch {
            var token: String? = null
            // Ждём токен до 8 сек (32 попытки по 250 мс).
            for (attempt in 0 until 32) {
                val t = prefs.token.firstOrNull()
                if (!t.isNullOrBlank()) { token = t; break }
                delay(250)
            }
            if (token.isNullOrBlank()) return@launch
            // The session id comes from the cached value, then the flow, then falls back to an
            // empty string.
            val cachedSid = prefs.cachedSid ?: prefs.sid.firstOrNull() ?: ""
            // Сбросить reconnect backoff при явном запросе коннекта.
            wsClient.resetReconnectBackoff()
            // Connects only when the client is neither connected nor connecting, so repeated calls
            // do not open a second socket.
            if (!wsClient.isConnected && !wsClient.isConnecting) wsClient.connect(token!!, cachedSid)
        }
    }

    private fun initWebRTC() {
        // Each callback reads _callState when it fires, not when it is registered, so signaling
        // always goes to the current peer. Callbacks that have no peer token return without
        // sending.
        try {
            webRTCManager.initialize(
                offerReady = { sdp ->
                    val target = _callState.value.peerToken
                    // Не шлём оффер без получателя.
                    if (target.isBlank()) return@initialize
                    val sent = wsClient.sendCallOffer(target, sdp, _callState.value.callType)
                    if (!sent) {
                        // WS недоступен — сообщаем пользователю и сбрасываем исходящий вызов.
                        logTrace("offer not sent (ws down), resetting outgoing")
                        // The outcome is set before resetCallInternal, which does not clear it, so
                        // the UI still sees the message after the reset.
                        _callOutcome.value = "Нет соединения с сервером"
                        flushTrace("offer-ws-fail")
                        wsClient.sendCallEnd(target)
                        resetCallInternal()
                    }
                },
                answerReady = { sdp -> wsClient.sendCallAnswer(_callState.value.peerToken, sdp) },
                iceCandidate = { json -> wsClient.sendCallIce(_callState.value.peerToken, json) },
                mediaOfferReady = { sdp ->
                    val target = _callState.value.peerToken
                    // Если WS недоступен — только логируем, вызов не сбрасываем.
                    if (target.isBlank()) return@initialize
                    val sent = wsClient.sendCallMedia(target, offer = sdp, videoOn = webRTCManager.isVideoEnabled)
                    if (!sent) logTrace("media-offer not sent (ws down)")
                    else logTrace("media-offer sent videoOn=${webRTCManager.isVideoEnabled}")
                },
                mediaAnswerReady = { sdp ->
                    val target = _callState.value.peerToken
                    if (target.isBlank()) return@initialize
                    wsClient.sendCallMedia(target, answer = sdp)
                    logTrace("media-answer sent")
                },
                callEnded = {
                    // Локальный сброс состояния (при необходимости шлёт call-end пиру).
                    resetOnLocalDeath()
                },
                trace = { msg ->
                    logTrace("rtc $msg")
                    // Помечаем факт connected для выбора сообщения при local-death.
                    if (msg.contains("ice-connection: CONNECTED")) everConnected = true
                }
            )
        } catch (e: Exception) {
            // A failed initialization is only recorded in the trace and in logcat; it is not
            // retried.
            logTrace("initWebRTC error: ${e.message}")
            Log.e("CallVM", "initWebRTC error: ${e.message}", e)
        }
    }

    /**
     * The single collector for the life of the view model. Reject, busy and no-offer go straight
     * to handleRemoteTerminate; call-end first passes through handleCallEnd so the block reasons
     * get their own texts. Events that are not about calls fall through to the else branch.
     */
    private fun observeCallEvents() {
        viewModelScope.launch {
            wsClient.events.collect { event ->
                when (event) {
                    is WsEvent.CallOffer -> {
                        // The offer, answer and candidate payloads are turned to text with
                        // toString() before they reach the handlers.
                        handleCallOffer(event.from, event.offer.toString(), event.callType)
                    }
                    is WsEvent.CallAnswer -> {
                        handleCallAnswer(event.from, event.answer.toString())
                    }
                    is WsEvent.CallIce -> {
                        handleCallIce(event.from, event.candidate.toString())
                    }
                    is WsEvent.CallMedia -> handleCallMedia(event)
                    is WsEvent.CallReject -> {
                        // Peer declined — tear down and reset immediately
                        handleRemoteTerminate("reject", event.from)
                    }
                    is WsEvent.CallEnd -> {
                        handleCallEnd(event.reason, event.from)
                    }
                    is WsEvent.CallBusy -> {
                        handleRemoteTerminate("busy", event.from)
                    }
                    is WsEvent.CallNoOffer -> {
                        // The empty sender skips the peer filter in handleRemoteTerminate, so
                        // no-offer ends any active call.
                        handleRemoteTerminate("no-offer", "")
                    }
                    is WsEvent.CallLimit -> {
                        logTrace("call-limit scope=${event.scope}")
                        // Передаём причину в UI и сбрасываем вызов локально, без call-end.
                        _callLimitReason.value = event.scope
                        // This resets without setting remoteTerminating, endSent or an outcome
                        // text; the UI learns the reason only from callLimitReason.
                        resetCallInternal()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Ignores every offer while an active call has a known peer, whether the offer comes from that
     * peer or another one. An active state with an empty peerToken does not block it.
     */
    internal fun handleCallOffer(from: String, offerSdp: String, callType: String?) {
        logTrace("call-offer from=$from type=$callType state=${_callState.value}")
        val state = _callState.value
        // Повторный offer от того же пира при активном звонке — игнорируем.
        if (state.isActive && state.peerToken.isNotEmpty() && state.peerToken == from) {
            logTrace("duplicate offer for active call, ignoring")
            return
        }
        if (state.isActive && state.peerToken.isNotEmpty() && state.peerToken != from) {
            logTrace("offer from different peer while active, ignoring")
            return
        }
        // The stored SDP is what the waiting loop in acceptJob checks, so an offer that arrives
        // mid-accept ends that wait on its next 500 ms tick.
        if (acceptInProgress) {
            logTrace("offer during accept in progress, storing sdp")
            pendingOfferSdp = offerSdp
            return
        }
        // A new incoming call clears the per-call flags and the old outcome, then replaces the
        // state with a ringing incoming call. A null callType is treated as "audio".
        pendingOfferSdp = offerSdp
        remoteTerminating = false
        endSent = false
        _callOutcome.value = ""
        val ct = callType ?: "audio"
        _callState.value = CallState(
            isActive = true,
            isIncoming = true,
            peerToken = from,
            callType = ct,
            isRinging = true
        )
        // The foreground service starts while the call is still ringing, before the user answers.
        CallForegroundService.start(context, from, ct)
        // The negotiation role is worked out in a coroutine, so it may be set shortly after this
        // method returns.
        applyNegotiationRole(from)
    }

    private fun handleCallAnswer(from: String, answerSdp: String) {
        logTrace("call-answer from=$from state=${_callState.value}")
        // The answer SDP goes straight to webRTCManager; the sender is only logged.
        webRTCManager.handleAnswer(answerSdp)
    }

    /**
     * Детерминированный polite-флаг для WebRTCManager: сторона со старшим токеном = polite,
     * с младшим = impolite. Оба края сравнивают свой токен с токеном пира.
     */
    private fun applyNegotiationRole(peerToken: String) {
        viewModelScope.launch {
            try {
                val myToken = prefs.token.firstOrNull() ?: ""
                // Plain string comparison of the two tokens. For example, mine "b7" and the peer's
                // "a9" give "b7" > "a9", so this side is polite and the peer, comparing the other
                // way, is impolite. A blank token on either side makes this side impolite.
                val polite = myToken.isNotBlank() && peerToken.isNotBlank() && myToken > peerToken
                webRTCManager.setNegotiationRole(polite)
            } catch (e: Exception) {
                // On failure the role is left unchanged and the error goes only to logcat.
                Log.w("CallVM", "applyNegotiationRole error: ${e.message}")
            }
        }
    }

    private fun handleCallIce(from: String, candidateJson: String) {
        logTrace("call-ice from=$from")
        try {
            // Missing fields fall back to sdpMid "", sdpMLineIndex 0 and candidate "". Malformed
            // JSON throws and is caught, so that candidate is dropped with only a logcat line.
            val obj = gson.fromJson(candidateJson, JsonObject::class.java)
            val mid = obj.get("sdpMid")?.asString ?: ""
            val mLineIndex = obj.get("sdpMLineIndex")?.asInt ?: 0
            val candidate = obj.get("candidate")?.asString ?: ""
            webRTCManager.handleIceCandidate(mid, mLineIndex, candidate)
        } catch (e: Exception) {
            Log.e("CallVM", "ICE parse error: ${e.message}")
        }
    }

    private fun handleCallMedia(ev: WsEvent.CallMedia) {
        val state = _callState.value
        // Принимаем media-offer/answer только в отвеченном звонке и только от текущего пира.
        logTrace("call-media from=${ev.from} offer=${ev.offer != null} answer=${ev.answer != null} videoOn=${ev.videoOn} state=${state.isActive}/${state.isIncoming}/peer=${state.peerToken}")
        // acceptCall clears isIncoming, and outgoing calls never set it, so this passes both for
        // answered incoming calls and for outgoing calls, but only from the current peer.
        if (!state.isActive || state.isIncoming || state.peerToken.isBlank() || state.peerToken != ev.from) {
            logTrace("call-media ignored: not in answered call with this peer")
            return
        }
        when {
            ev.offer != null -> {
                // Без флага videoOn считаем, что видео у пира есть.
                val peerHasVideo = ev.videoOn ?: true
                webRTCManager.setRemoteVideoEnabled(peerHasVideo)
                logTrace("call-media: remoteVideoEnabled set to $peerHasVideo")
                try {
                    // media = true marks this as renegotiation during a call, unlike the offers
                    // fed in acceptCall.
                    webRTCManager.handleOffer(ev.offer, media = true)
                } catch (e: Exception) {
                    logTrace("call-media handleOffer error: ${e.message}")
                    Log.e("CallVM", "call-media handleOffer error: ${e.message}", e)
                }
            }
            ev.answer != null -> {
                logTrace("call-media: handling answer")
                webRTCManager.handleAnswer(ev.answer)
            }
        }
    }

    /**
     * Toggle outgoing camera stream on an already-running call. Current state
     * (isVideoEnabled) is the source of truth; on success the foreground service
     * is restarted with the new call type.
     */
    fun toggleVideoOnCall() {
        val state = _callState.value
        // Does nothing while the call is still an unanswered incoming call, or when there is no
        // call.
        if (!state.isActive || state.isIncoming) {
            logTrace("toggleVideoOnCall ignored state=$state")
            return
        }
        // The target comes from webRTCManager, not from callState. For example, an audio call with
        // the camera off gives newTarget = true and restarts the service as "video", while
        // callState.callType stays "audio".
        val currentlyVideo = webRTCManager.isVideoEnabled
        val newTarget = !currentlyVideo
        logTrace("toggleVideoOnCall target=$newTarget")
        val result = webRTCManager.setVideoEnabled(newTarget)
        if (result) {
            // Обновляем FGS под новый тип звонка.
            val type = if (newTarget) "video" else "audio"
            logTrace("toggleVideoOnCall ${newTarget} ok, refreshing FGS")
            CallForegroundService.start(context, state.peerToken, type)
        } else {
            logTrace("toggleVideoOnCall $newTarget failed (no camera/track?)")
        }
    }

    private fun handleCallEnd(reason: String?, from: String) {
        // The two block reasons set their own texts and reset without the active-call and peer
        // checks. Any other reason, with null taken as "end", goes through handleRemoteTerminate.
        when (reason) {
            "blocked-mine" -> {
                userClosed = false
                remoteTerminating = true
                endSent = true
                _callOutcome.value = "Пользователь в вашем чёрном списке, разблокируйте его, чтобы позвонить"
                flushTrace("remote-end:blocked-mine")
                resetCallInternal()
                return
            }
            "blocked-theirs" -> {
                userClosed = false
                remoteTerminating = true
                endSent = true
                _callOutcome.value = "Вы заблокированы у этого пользователя"
                flushTrace("remote-end:blocked-theirs")
                resetCallInternal()
                return
            }
        }
        handleRemoteTerminate(reason ?: "end", from)
    }

    private fun handleRemoteTerminate(reason: String, from: String = "") {
        val state = _callState.value
        // Нет активного вызова — игнорируем.
        if (!state.isActive) {
            logTrace("remote terminate($reason from=$from) ignored, no active call")
            return
        }
        // Фильтр по peer: фрейм не от текущего пира игнорируем.
        if (from.isNotBlank() && state.peerToken.isNotBlank() && from != state.peerToken) {
            logTrace("remote terminate($reason) from=$from != peer=${state.peerToken}, ignoring")
            return
        }
        logTrace("remote terminate: $reason from=$from")
        userClosed = false
        remoteTerminating = true // не слать call-end в ответ на завершение с сервера
        // resetCallInternal clears remoteTerminating but leaves endSent, so endSent is what keeps
        // resetOnLocalDeath from sending a call-end for this call.
        endSent = true
        // Unknown reasons get the generic text. "timeout" and "no-answer" share one message, and
        // so do "failed" and "network".
        _callOutcome.value = when (reason) {
            "offline" -> "Абонент не в сети, попробуйте позже"
            "timeout" -> "Абонент не отвечает"
            "failed" -> "Соединение потеряно, проверьте интернет"
            "no-answer" -> "Абонент не отвечает"
            "reject", "rejected" -> "Абонент отклонил звонок"
            "no-offer" -> "Вызов не прошёл"
            "busy" -> "Абонент занят"
            "limit" -> "Время звонка вышло (дневной лимит)"
            "network" -> "Соединение потеряно, проверьте интернет"
            else -> "Звонок завершён"
        }
        flushTrace("remote-terminate:$reason")
        resetCallInternal()
    }

    /**
     * Локальный сброс после гибели соединения. Если звонок ещё активен и call-end
     * не отправлялся — шлёт call-end пиру. Защищён от повторного входа флагом resetting.
     */
    private fun resetOnLocalDeath() {
        // A guard against re-entry: a callEnded that fires while this method is running, for
        // example from webRTCManager.close, returns at once.
        if (resetting) return
        resetting = true
        try {
            // The peer is read before the state is cleared, so the notification below is cancelled
            // for the peer of the call that just ended.
            val target = _callState.value.peerToken
            // call-end is sent only when nothing else has ended the call: no user action, no
            // server termination and no earlier call-end.
            if (_callState.value.isActive && target.isNotBlank() && !userClosed && !remoteTerminating && !endSent) {
                logTrace("local-death: sending call-end to peer $target")
                wsClient.sendCallEnd(target)
                endSent = true
                // Если соединение так и не поднялось — "Абонент не отвечает", иначе — "Соединение потеряно".
                _callOutcome.value = if (everConnected) "Соединение потеряно" else "Абонент не отвечает"
                flushTrace("local-death")
            }
            CallForegroundService.stop(context)
            // Unlike resetCallInternal, this also clears endSent, and it sets the idle state
            // before closing WebRTC.
            remoteTerminating = false
            endSent = false
            acceptJob?.cancel(); acceptJob = null
            startWaitJob?.cancel(); startWaitJob = null
            acceptInProgress = false
            _callState.value = CallState()
            pendingOfferSdp = ""
            if (target.isNotBlank()) CallNotifier.cancelCallNotification(context, target)
            webRTCManager.close()
            everConnected = false
        } finally {
            // The guard is always released, even if close or the service stop throws.
            resetting = false
        }
    }

    /**
     * Сброс состояния вызова без отправки call-end.
     */
    internal fun resetCallInternal() {
        // Leaves userClosed, endSent and callOutcome alone, so wasUserClosed and the outcome text
        // survive the reset until the next call clears them.
        val target = _callState.value.peerToken
        acceptJob?.cancel(); acceptJob = null
        startWaitJob?.cancel(); startWaitJob = null
        acceptInProgress = false
        remoteTerminating = false
        CallForegroundService.stop(context)
        if (target.isNotBlank()) {
            CallNotifier.cancelCallNotification(context, target)
        }
        // The state is cleared after close. If close fires callEnded, resetOnLocalDeath still sees
        // the active call, and the endSent and userClosed flags decide whether it sends call-end.
        webRTCManager.close()
        everConnected = false
        _callState.value = CallState()
        pendingOfferSdp = ""
    }

    fun startCall(toToken: String, callType: String = "audio") {
        val current = _callState.value
        // isActive is set only after the WebSocket is ready, so during the wait this check does
        // not block, and the job replacement below handles a repeated start instead.
        if (current.isActive) {
            logTrace("startCall blocked: already active token=${current.peerToken} caller=$toToken")
            return
        }
        // Чистим outcome здесь, не в resetCallInternal — так сообщение остаётся видимым пользователю.
        _callOutcome.value = ""
        userClosed = false
        remoteTerminating = false
        endSent = false
        acceptInProgress = false
        everConnected = false
        // Стек вызова — для диагностики повторных звонков.
        val caller = Thread.currentThread().stackTrace
            .drop(2) // drop Thread.getStackTrace + this method
            .take(8)
            .joinToString(" <- ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        logTrace("startCall to=$toToken type=$callType\n  stack: $caller")
        // The job is kept so that a reset during the 15 s wait cancels it before the outgoing
        // state is set. A second start while the first still waits replaces it, so only one
        // call goes out.
        startWaitJob?.cancel()
        startWaitJob = viewModelScope.launch {
            // Ждём готовности WS до 15 с.
            if (!ensureWsReady(15000)) {
                logTrace("startCall failed: WS not ready after 15s")
                _callOutcome.value = "Нет соединения с сервером"
                flushTrace("start-ws-fail")
                resetCallInternal()
                return@launch
            }
            // The outgoing state appears only once the socket is up, so offerReady finds peerToken
            // set when webRTCManager produces the offer.
            _callState.value = CallState(
                isActive = true,
                isOutgoing = true,
                peerToken = toToken,
                callType = callType,
                isRinging = true
            )
            CallForegroundService.start(context, toToken, callType)
            applyNegotiationRole(toToken)
            try {
                // A callType of "video" starts with the camera on; the offer itself is sent later
                // through the offerReady callback.
                webRTCManager.startCall(callType == "video")
            } catch (e: Exception) {
                logTrace("startCall error: ${e.message}")
                Log.e("CallVM", "startCall error: ${e.message}", e)
            }
        }
    }

    /**
     * Принять входящий звонок. Если offer уже есть (в pendingOfferSdp или в кеше WS) —
     * подаём его сразу, иначе запрашиваем у сервера и ждём до 12 с.
     */
    fun acceptCall(peerToken: String = _callState.value.peerToken) {
        // The default argument reads the current peer at call time; without a peer, nothing
        // happens.
        if (peerToken.isBlank()) return
        if (acceptInProgress) {
            logTrace("acceptCall ignored, already in progress")
            return
        }
        acceptInProgress = true
        everConnected = false
        userClosed = false
        remoteTerminating = false
        endSent = false
        logTrace("acceptCall peer=$peerToken")
        CallNotifier.cancelCallNotification(context, peerToken)
        CallForegroundService.start(context, peerToken, _callState.value.callType)
        applyNegotiationRole(peerToken)
        // Marking the call as no longer incoming right away lets handleCallMedia accept
        // renegotiation from this peer, and stops rejectAllFor from treating the call as ringing.
        _callState.value = _callState.value.copy(
            isIncoming = false,
            isRinging = false
        )
        // Если offer уже прилетел — кормим сразу.
        val cached = if (pendingOfferSdp.isEmpty()) {
            wsClient.takeIncomingOffer(peerToken)
        } else null
        if (cached != null) pendingOfferSdp = cached
        // Fast path: the offer is fed at once and acceptInProgress is cleared synchronously, so no
        // job is started.
        if (pendingOfferSdp.isNotEmpty()) {
            val offer = pendingOfferSdp
            pendingOfferSdp = ""
            logTrace("accept from cache, feeding offer")
            try { webRTCManager.handleOffer(offer) } catch (e: Exception) { logTrace("handleOffer(cache) error: ${e.message}") }
            acceptInProgress = false
            return
        }
        // Запрашиваем оффер у сервера. Таймаут ожидания 12 с.
        Log.d("CallVM", "acceptCall: offer not yet received, requesting from server...")
        // The first request goes out before the socket check, and its result is not looked at
        // here.
        wsClient.requestCallOffer()
        acceptJob = viewModelScope.launch {
            // Up to 10 s for the socket, then up to 12 s for the offer below.
            if (!ensureWsReady(10000)) {
                logTrace("acceptCall: WS not ready, aborting")
                wsClient.sendCallEnd(peerToken)
                endSent = true
                _callOutcome.value = "Нет соединения с сервером"
                flushTrace("accept-ws-fail")
                resetCallInternal()
                return@launch
            }
            var waited = 0
            // The loop ends when an offer is stored, when the peer changes, or after 12000 ms.
            // Requests are repeated at 2, 4, 6, 8, 10 and 12 s, six in all, because waited is
            // raised before the modulo check.
            while (pendingOfferSdp.isEmpty() && _callState.value.peerToken == peerToken && waited < 12000) {
                delay(500)
                waited += 500
                // Повторный запрос оффера каждые 2 с; если WS не принял запрос — прерываем звонок.
                if (pendingOfferSdp.isEmpty() && waited % 2000 == 0) {
                    val sent = wsClient.requestCallOffer()
                    if (!sent) {
                        logTrace("accept: WS unavailable, aborting")
                        wsClient.sendCallEnd(peerToken)
                        endSent = true
                        _callOutcome.value = "Нет соединения с сервером"
                        flushTrace("accept-ws-fail")
                        resetCallInternal()
                        return@launch
                    }
                }
            }
            // After the loop, an empty offer means the wait ran out, so the call is ended with a
            // call-end and the "did not go through" outcome.
            val offer = pendingOfferSdp
            if (offer.isNotEmpty()) {
                pendingOfferSdp = ""
                logTrace("accept offer via request after ${waited}ms")
                try { webRTCManager.handleOffer(offer) } catch (e: Exception) { logTrace("handleOffer(request) error: ${e.message}") }
            } else {
                logTrace("accept timeout, no offer arrived")
                Log.w("CallVM", "acceptCall: no offer arrived, ending call")
                wsClient.sendCallEnd(peerToken)
                endSent = true
                _callOutcome.value = "Вызов не прошёл"
                flushTrace("accept-timeout")
                resetCallInternal()
            }
            // Reached only after the offer is fed or the timeout path has run; the abort paths
            // return earlier and rely on resetCallInternal to clear the flag.
            acceptInProgress = false
        }
    }

    fun rejectCall() {
        // endSent is set to true although a call-reject is sent, not a call-end, so
        // resetOnLocalDeath does not also send a call-end.
        userClosed = true
        remoteTerminating = false
        endSent = true
        val peerToken = _callState.value.peerToken
        // Шлём call-reject пиру и снимаем уведомление о звонке.
        if (peerToken.isNotBlank()) {
            wsClient.sendCallReject(peerToken)
            CallNotifier.cancelCallNotification(context, peerToken)
        }
        logTrace("rejectCall to=$peerToken")
        flushTrace("reject")
        resetCallInternal()
    }

    fun consumeLimitReason() {
        // Run once the UI has shown the limit reason, so that it is not shown again.
        _callLimitReason.value = null
    }

    fun loadPeerInfo(token: String) {
        if (token.isBlank()) return
        // The old name and avatar flag are cleared before the request, so the previous peer's
        // details are never shown for the new one. The name falls back from nickname to fio to a
        // generic label, and any failure gives the generic label.
        viewModelScope.launch {
            _peerName.value = ""
            _peerHasAvatar.value = false
            try {
                val profile = api.getProfile(token)
                _peerName.value = profile.nickname?.takeIf { it.isNotBlank() }
                    ?: profile.fio?.takeIf { it.isNotBlank() }
                            ?: "Пользователь"
                _peerHasAvatar.value = profile.hasAvatar
            } catch (e: Exception) {
                _peerName.value = "Пользователь"
                _peerHasAvatar.value = false
            }
        }
    }

    /** Пользователь завершил звонок — шлём call-end пиру и сбрасываем состояние. */
    fun endCall() {
        // The same as rejectCall except that the peer gets call-end instead of call-reject.
        userClosed = true
        remoteTerminating = false
        endSent = true
        val peerToken = _callState.value.peerToken
        if (peerToken.isNotBlank()) {
            wsClient.sendCallEnd(peerToken)
            // Снимаем уведомление о звонке вручную.
            CallNotifier.cancelCallNotification(context, peerToken)
        }
        logTrace("endCall to=$peerToken")
        flushTrace("end")
        resetCallInternal()
    }

    /** Сбрасываем outcome после показа, чтобы он не показывался повторно. */
    fun consumeOutcome() {
        _callOutcome.value = ""
    }

    /**
     * Отклонить звонок от peer: если есть активный входящий от него — обычный rejectCall,
     * иначе просто шлём call-reject без изменения локального состояния.
     */
    fun rejectAllFor(peer: String) {
        val state = _callState.value
        val active = state.isActive
        logTrace("rejectAllFor peer=$peer state=$active incoming=${state.isIncoming} peerToken=${state.peerToken}")
        // Only a ringing incoming call from this peer is rejected locally. An answered or outgoing
        // call with the same peer takes the else path, which sends a raw reject and leaves the
        // call running.
        if (active && state.isIncoming && state.peerToken == peer) {
            rejectCall()
        } else {
            val wasSent = wsClient.sendCallReject(peer)
            logTrace("rejectAllFor: no active incoming, raw reject sent=$wasSent")
        }
    }

    /** Внешняя запись строки в call_trace. */
    fun trace(msg: String) = logTrace(msg)
    /** Принудительная отправка текущего call_trace на бэк. */
    fun flush(reason: String) { flushTrace(reason) }
    /** Завершил ли звонок сам пользователь. */
    fun wasUserClosed(): Boolean = userClosed

    // ── Call trace file ─────────────────────────────────────────────
    private val traceFile: File by lazy { File(context.filesDir, "call_trace.log") }

    /**
     * Each line is the epoch milliseconds followed by the message. Past 200_000 bytes the file is
     * emptied before the append, so history is dropped in one block. Every error is swallowed.
     */
    private fun logTrace(msg: String) {
        try {
            val ts = System.currentTimeMillis().toString()
            val line = "$ts $msg\n"
            // Keep file under ~200KB
            if (traceFile.length() > 200_000) {
                traceFile.writeText("")
            }
            traceFile.appendText(line)
        } catch (_: Exception) {}
    }

    private fun flushTrace(reason: String) {
        try {
            // Only the last 16_000 characters are sent. They are read on the calling thread,
            // before the upload coroutine starts.
            val content = traceFile.readText().takeLast(16_000)
            val model = "${Build.MANUFACTURER} ${Build.MODEL} (API ${Build.VERSION.SDK_INT})"
            // The "trace flushed" line is written after the upload, so it only shows up in the
            // next flush.
            viewModelScope.launch {
                try {
                    api.logCrash(CrashLogBody("CALL-TRACE [$reason]\n$content", model))
                    logTrace("trace flushed: $reason")
                } catch (e: Exception) {
                    Log.e("CallVM", "flushTrace failed: ${e.message}")
                }
            }
            // Заодно сбрасываем ring-buffer диагностику.
            RingDiag.flush()
        } catch (_: Exception) {}
    }

    /**
     * viewModelScope is cancelled when the view model is cleared, which also stops the event
     * collector and startWaitJob; here acceptJob is cancelled and WebRTC is closed.
     */
    override fun onCleared() {
        super.onCleared()
        acceptJob?.cancel()
        webRTCManager.close()
    }
}
