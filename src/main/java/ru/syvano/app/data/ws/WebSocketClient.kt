/*
 * Keeps a single OkHttp WebSocket to the chat server, turns every incoming JSON frame into a typed
 * WsEvent on a shared flow, and builds outgoing actions into JSON frames. connect() opens a socket
 * tagged with a generation number, and the listener callbacks, handleDisconnect and disconnect()
 * compare or bump that number under the instance lock, so only the newest socket can change state.
 * An unexpected close schedules a reconnect with the last token and sid, after a delay that
 * doubles from 500 ms up to 10 s. Incoming call offers are also stored for takeIncomingOffer and,
 * while the app is in the background, shown as a notification. Most send methods first pass
 * requireConnected, which needs both a socket and the connected flag that onOpen or a "ready"
 * message sets. connectIfNeeded and ensureWsReady read the token from PrefsManager and poll until
 * the socket is ready or time runs out.
 */
package ru.syvano.app.data.ws

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import ru.syvano.app.di.NetworkModule
import ru.syvano.app.service.CallNotifier
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.RingDiag

/**
 * Hilt provides this as a singleton, so callers injecting it share one socket, one pair of flows
 * and one stored offer. appContext is used here only to show or cancel call notifications.
 */
@Singleton
class WebSocketClient @Inject constructor(
    internal val prefs: PrefsManager,
    @ApplicationContext private val appContext: Context
) {
    /**
     * Holds the latest call-offer until takeIncomingOffer hands it to a matching caller. It is
     * written from the socket thread and read from the caller's thread.
     */
    @Volatile private var lastIncomingOffer: IncomingCallOffer? = null
    /**
     * lastIncomingFrom and lastIncomingTs record who sent the last offer and when. They serve only
     * the 3-second repeat check in setIncomingOffer, and takeIncomingOffer does not clear them.
     */
    @Volatile private var lastIncomingFrom: String = ""
    @Volatile private var lastIncomingTs: Long = 0L

    /** Отдаёт SDP последнего входящего offer'а, если он от [from], и сбрасывает его. */
    fun takeIncomingOffer(from: String): String? {
        // With no stored offer, null is returned.
        val item = lastIncomingOffer ?: return null
        // An offer from a different caller is left in place. For example, if "b" is stored,
        // takeIncomingOffer("a") returns null and a later takeIncomingOffer("b") still gets the
        // SDP.
        if (item.from != from) return null
        // Clearing makes the SDP one-shot: a second call for the same caller returns null until a
        // new call-offer arrives.
        lastIncomingOffer = null
        return item.offer
    }

    private fun setIncomingOffer(from: String, offer: String, callType: String) {
        val now = System.currentTimeMillis()
        // Example: an offer from "a" stored at now=10000 and another from "a" at 12500 gives 2500
        // < 3000, so it is flagged. At 13000 it is not flagged. Either way it is only logged, and
        // the newer SDP replaces the stored one below.
        val sameCallerQuickUpdate = lastIncomingFrom == from && now - lastIncomingTs < 3000L
        if (sameCallerQuickUpdate) {
            Log.w("WS", "duplicate call-offer from $from within 3s, refresh sdp only")
        }
        // The timestamp is refreshed on every offer, so a caller repeating an offer every 2 s
        // keeps being flagged.
        lastIncomingFrom = from
        lastIncomingTs = now
        lastIncomingOffer = IncomingCallOffer(from = from, offer = offer, callType = callType)
    }

    /**
     * The current socket is null before connect and after a handled disconnect. The send methods
     * read it without taking the lock.
     */
    private var webSocket: WebSocket? = null
    /**
     * One Gson instance is shared for parsing incoming frames and for escaping values in outgoing
     * ones.
     */
    private val gson = Gson()
    /**
     * Created lazily on the first connect and reused by every reconnect.
     */
    private var client: OkHttpClient? = null

    /**
     * This is a var so resetScope can replace it. The SupervisorJob keeps one failed reconnect
     * coroutine from cancelling the scope, and disconnect cancels only its children, so the scope
     * stays usable.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by connect and connectIfNeeded and cleared only by disconnect. handleDisconnect checks
     * it both before scheduling a reconnect and again after the delay.
     */
    @Volatile
    internal var shouldReconnect = true
    /**
     * Doubles on every handled disconnect. It is reset to the base by onOpen, a "ready" message,
     * connectIfNeeded and resetReconnectBackoff.
     */
    @Volatile
    private var reconnectDelay = RECONNECT_BASE

    /** Token / sid of the current WS connection. */
    @Volatile internal var myToken: String = ""
    /**
     * mySid is overwritten only by a non-empty sid, so a connect without a sid keeps the previous
     * one for later reconnects.
     */
    @Volatile internal var mySid: String = ""

    /**
     * With no replay, events emitted while nobody collects are lost. When collectors lag and the
     * 64 extra slots are full, tryEmit returns false and the event is dropped, and parseMessage
     * ignores that result.
     */
    private val _events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WsEvent> = _events

    /** Входящий звонок для показа экрана вызова. */
    data class PendingIncomingCall(val from: String, val callType: String)
    /**
     * A single slot without replay means a call arriving with no collector is not kept here. Its
     * SDP still stays in lastIncomingOffer.
     */
    private val _pendingIncomingCall = MutableSharedFlow<PendingIncomingCall>(extraBufferCapacity = 1)
    val pendingIncomingCall: SharedFlow<PendingIncomingCall> = _pendingIncomingCall
    /** Последний входящий call-offer (SDP), забирается через [takeIncomingOffer]. */
    data class IncomingCallOffer(
        val from: String,
        val offer: String,
        val callType: String,
    )

    /**
     * True from connect until onOpen, a handled disconnect or disconnect(). Together with
     * wsConnected, it makes a second connect a no-op.
     */
    @Volatile var isConnecting = false
        private set
    /**
     * Set by onOpen and by a "ready" frame. It is cleared by handleDisconnect and disconnect, and
     * requireConnected, isConnected and isReady read it.
     */
    @Volatile private var wsConnected = false
    /** Counts up on each new socket and each disconnect(); callbacks of an older socket are ignored. */
    @Volatile private var generation = 0

    /**
     * Locks the instance, the same lock as the listener's synchronized blocks, handleDisconnect
     * and disconnect, so state changes from the caller and from the socket thread do not
     * interleave.
     */
    @Synchronized
    fun connect(token: String, sid: String = "") {
        // The token is stored even when the guard below returns early, so a pending or open
        // connection's later reconnect uses the newest token.
        myToken = token
        if (sid.isNotEmpty()) mySid = sid
        // A connect while one is pending or open only updates token and sid and opens nothing.
        if (isConnecting || wsConnected) return
        isConnecting = true
        shouldReconnect = true

        // A read timeout of 0 lets an idle socket stay open indefinitely. OkHttp sends a ping
        // every 30 s and fails the socket if the pong does not come, which then reaches onFailure.
        if (client == null) {
            client = OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
        }

        // Uses the sid argument, not mySid. The reconnect path passes mySid explicitly, which
        // restores the remembered sid.
        val url = if (sid.isNotEmpty()) "$WS_URL?sid=$sid" else WS_URL
        val request = Request.Builder().url(url).build()

        // gen is captured by the listener below. Bumping generation here makes every callback of
        // an earlier socket a no-op.
        val gen = ++generation
        // newWebSocket returns at once. The handshake runs in the background and the callbacks
        // arrive on OkHttp's threads.
        webSocket = client!!.newWebSocket(request, object : WebSocketListener() {
            // A stale socket's open is ignored. For the current one it ends the connecting phase
            // and resets the backoff, so the next failure waits only 500 ms.
            override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(this@WebSocketClient) {
                if (gen != generation) return@synchronized
                isConnecting = false
                wsConnected = true
                reconnectDelay = RECONNECT_BASE
            }

            // parseMessage runs inside this lock, so every event emit and call notification
            // happens while connect, disconnect and handleDisconnect are held off.
            override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@WebSocketClient) {
                // Checked under the lock, so a "ready" of a socket that disconnect() has just
                // replaced cannot mark the client connected.
                if (gen != generation) return@synchronized
                // A malformed frame is logged and skipped, and the socket stays open.
                try {
                    // Frames with a type not matched in parseMessage are parsed and then ignored.
                    val msg = gson.fromJson(text, WsMessage::class.java)
                    parseMessage(msg)
                } catch (e: Exception) {
                    Log.e("WS", "Parse error: ${e.message}", e)
                }
            }

            // This callback takes no lock itself. The generation check happens inside the
            // synchronized handleDisconnect.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replies with the normal close code 1000 to complete the closing handshake the
                // server started.
                webSocket.close(1000, null)
                handleDisconnect(gen)
            }

            // response is null when the failure happened before any HTTP response, for example
            // during connection.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // handleDisconnect clears the connecting and connected flags, for the current socket only.
                handleDisconnect(gen)
            }
        })
    }

    /**
     * Reached from onClosing and onFailure with the generation of the socket that ended. It resets
     * state, emits Disconnected and, unless disconnect() was called, schedules one reconnect.
     */
    @Synchronized
    private fun handleDisconnect(gen: Int) {
        // The close of a socket that disconnect() or a newer connect() has already replaced must
        // not clear the current one nor schedule another reconnect.
        if (gen != generation) return
        // Clearing the socket makes requireConnected refuse sends until a new connection is up.
        webSocket = null
        isConnecting = false
        wsConnected = false
        // Disconnected is emitted even when no reconnect follows. disconnect() itself emits
        // nothing, because its generation bump makes this method return early.
        _events.tryEmit(WsEvent.Disconnected)

        if (!shouldReconnect) return
        // Successive delays run 500, 1000, 2000, 4000, 8000, then stay at 10000 ms until onOpen or
        // "ready" resets them.
        val delayMs = reconnectDelay
        reconnectDelay = minOf(reconnectDelay * 2, RECONNECT_MAX)
        // The coroutine runs in the scope that disconnect() cancels, and it re-checks
        // shouldReconnect after the pause in case disconnect() came in between.
        scope.launch {
            // После паузы переподключаемся с последними token/sid.
            delay(delayMs)
            if (shouldReconnect) {
                // connect is synchronized and returns early if something else has already
                // connected in the meantime.
                connect(myToken, mySid)
            }
        }
    }

    /**
     * Maps each frame type to one WsEvent. A required field written with "?: return" drops the
     * whole frame silently, while "?: value" fills in a default. For example, a "typing" frame
     * without from emits nothing, but "pair-request" without from emits PairRequest("").
     */
    private fun parseMessage(msg: WsMessage) {
        when (msg.type) {
            "ready" -> {
                // A server-issued token replaces myToken, so later reconnects present it.
                msg.token?.let { myToken = it }
                // Marks the client connected and resets backoff, the same as onOpen.
                wsConnected = true
                reconnectDelay = RECONNECT_BASE
                _events.tryEmit(WsEvent.Ready(msg.role ?: "", msg.token))
            }
            "chat" -> _events.tryEmit(WsEvent.ChatMessage(msg))
            "read" -> _events.tryEmit(WsEvent.MessageStatus(msg.ts ?: 0L, "read"))
            "delivered" -> _events.tryEmit(WsEvent.MessageStatus(msg.ts ?: 0L, "delivered"))
            "msg-edited" -> msg.ts?.let { _events.tryEmit(WsEvent.MsgEdited(it, msg.text ?: return)) }
            "msg-deleted" -> _events.tryEmit(WsEvent.MsgDeleted(
                msg.ts ?: 0L,
                msg.from ?: "",
                msg.to ?: ""
            ))
            "reaction" -> _events.tryEmit(WsEvent.Reaction(
                msg.ts ?: 0L,
                msg.reactions ?: emptyMap()
            ))
            "typing" -> _events.tryEmit(WsEvent.Typing(msg.from ?: return))
            "whisper" -> _events.tryEmit(WsEvent.Whisper(
                msg.ts ?: 0L,
                msg.whisper ?: true
            ))
            "note" -> _events.tryEmit(WsEvent.NoteUpdated(
                msg.text ?: "",
                msg.from ?: ""
            ))
            "pair-accepted" -> _events.tryEmit(WsEvent.PairAccepted(msg.from ?: ""))
            "pair-declined" -> _events.tryEmit(WsEvent.PairDeclined(msg.from ?: ""))
            "pair-request" -> _events.tryEmit(WsEvent.PairRequest(msg.from ?: ""))
            "pair-broken" -> _events.tryEmit(WsEvent.PairBroken(msg.from ?: ""))
            "confess" -> _events.tryEmit(WsEvent.Confess(
                msg.id ?: return, msg.text ?: return, msg.ts ?: 0L
            ))
            "confess-history" -> _events.tryEmit(
                WsEvent.ConfessHistory(msg.id ?: return, confessListOf(msg.list))
            )
            "confess-error" -> _events.tryEmit(
                WsEvent.ConfessError(msg.id ?: "", msg.reason)
            )
            "pin-msg" -> _events.tryEmit(WsEvent.PinMsg(msg.ts ?: 0L))
            "sealed-opened" -> _events.tryEmit(WsEvent.SealedOpened(msg.ts ?: 0L))
            "call-no-offer" -> _events.tryEmit(WsEvent.CallNoOffer)
            "call-limit" -> _events.tryEmit(WsEvent.CallLimit(msg.scope ?: "self"))
            "ceremony-step" -> _events.tryEmit(WsEvent.CeremonyStep(
                msg.id ?: "", msg.step ?: 0
            ))
            "ceremony-nick" -> _events.tryEmit(WsEvent.CeremonyNick(
                msg.id ?: "", msg.nick ?: ""
            ))
            "ceremony-signed" -> _events.tryEmit(WsEvent.CeremonySigned(msg.id ?: ""))
            "ceremony-done" -> _events.tryEmit(WsEvent.CeremonyDone(
                msg.id ?: "",
                msg.nick ?: "",
                msg.certUrl
            ))
            "ceremony-error" -> _events.tryEmit(WsEvent.CeremonyError(
                msg.id ?: "", msg.reason
            ))
            "ceremony-video" -> _events.tryEmit(WsEvent.CeremonyVideo(msg.id ?: ""))
            "wallet-update" -> _events.tryEmit(WsEvent.WalletUpdated(msg.balance ?: 0))
            "call-media" -> {
                // call-media needs a sender. offer and answer are optional and stay null when
                // absent.
                val from = msg.from ?: return
                // Logs only whether offer and answer are present, not their contents.
                RingDiag.log("ws call-media from=$from offer=${msg.offer != null} answer=${msg.answer != null} videoOn=${msg.videoOn}")
                // A JSON string offer or answer is unwrapped with asString, while an object or
                // array is re-serialised with toString. For example, {"sdp":"x"} reaches the event
                // as the text {"sdp":"x"}. The same conversion is used by the broadcast, speaker
                // and call branches below.
                _events.tryEmit(
                    WsEvent.CallMedia(
                        from = from,
                        offer = msg.offer?.let { if (it.isJsonPrimitive) it.asString else it.toString() },
                        answer = msg.answer?.let { if (it.isJsonPrimitive) it.asString else it.toString() },
                        videoOn = msg.videoOn,
                    )
                )
            }

            // Приглашение от админа: текущий состав спикеров/слушателей и мой seat.
            "multichat-approved" -> _events.tryEmit(
                WsEvent.MultiApproved(
                    id = msg.id ?: return,
                    speakers = msg.speakers.strListOf(),
                    audience = msg.audience.strListOf(),
                    seat = msg.seat ?: 0,
                )
            )
            "multichat-denied" -> _events.tryEmit(
                WsEvent.MultiDenied(msg.id ?: "", msg.reason)
            )
            "multichat-request" -> _events.tryEmit(
                WsEvent.MultiRequest(msg.id ?: return, msg.from ?: return, msg.fromName ?: "")
            )
            "multichat-guest-left" -> _events.tryEmit(
                WsEvent.MultiGuestLeft(msg.id ?: return, msg.token ?: return)
            )
            "multichat-guest-joined" -> _events.tryEmit(
                WsEvent.MultiGuestJoined(
                    id = msg.id ?: return,
                    token = msg.token ?: return,
                    name = msg.name ?: "",
                    seat = msg.seat ?: 0,
                )
            )
            "multichat-guest-kicked" -> _events.tryEmit(
                WsEvent.MultiGuestKicked(msg.id ?: return, msg.token ?: return)
            )
            "multichat-guest-moved" -> _events.tryEmit(
                WsEvent.MultiGuestMoved(
                    id = msg.id ?: return,
                    token = msg.token ?: return,
                    seat = msg.seat ?: 0,
                )
            )

            // Подарок: плоские поля id/from/fromName/gift/price/monthSum.
            "gift" -> _events.tryEmit(
                WsEvent.GiftReceived(
                    id = msg.id ?: return,
                    from = msg.from ?: "",
                    fromName = msg.fromName ?: "",
                    gift = msg.gift ?: "",
                    price = msg.price ?: 0,
                    monthSum = msg.monthSum ?: 0,
                )
            )
            "gift-error" -> _events.tryEmit(
                WsEvent.GiftError(msg.id ?: "", msg.reason)
            )
            "broadcast-ended" -> _events.tryEmit(WsEvent.BroadcastEnded(msg.id ?: ""))
            "ghost-end" -> _events.tryEmit(
                WsEvent.GhostEnd(msg.id ?: "", msg.reason)
            )
            "multichat-muted" -> _events.tryEmit(
                WsEvent.MultiMuted(
                    id = msg.id ?: return,
                    token = msg.token ?: return,
                    kind = msg.kind ?: "mic",
                    value = msg.value ?: true,
                )
            )
            "broadcast-info-update" -> _events.tryEmit(
                WsEvent.BroadcastInfoUpdated(msg.id ?: return, msg.title ?: "", msg.cover ?: "")
            )
            "broadcast-offer" -> _events.tryEmit(
                WsEvent.BroadcastOffer(msg.id ?: return, msg.from ?: "", msg.offer?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return, msg.host)
            )
            "broadcast-answer" -> _events.tryEmit(
                WsEvent.BroadcastAnswer(msg.id ?: return, msg.from ?: return, msg.answer?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return)
            )
            "broadcast-ice" -> _events.tryEmit(
                WsEvent.BroadcastIce(msg.id ?: return, msg.from ?: return, msg.candidate?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return)
            )
            "speaker-offer" -> _events.tryEmit(
                WsEvent.SpeakerOffer(msg.id ?: return, msg.from ?: return, msg.offer?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return)
            )
            "speaker-answer" -> _events.tryEmit(
                WsEvent.SpeakerAnswer(msg.id ?: return, msg.from ?: return, msg.answer?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return)
            )
            "speaker-ice" -> _events.tryEmit(
                WsEvent.SpeakerIce(msg.id ?: return, msg.from ?: return, msg.candidate?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return)
            )
            "broadcast-chat-history" -> _events.tryEmit(
                WsEvent.BroadcastChatHistory(msg.id ?: return, broadcastChatListOf(msg.list))
            )
            "broadcast-chat" -> _events.tryEmit(
                WsEvent.BroadcastChat(
                    id = msg.id ?: return,
                    from = msg.from ?: "",
                    fromName = msg.fromName ?: "",
                    text = msg.text ?: return,
                    ts = msg.ts ?: 0L,
                )
            )
            "broadcast-red" -> _events.tryEmit(
                WsEvent.BroadcastRed(msg.id ?: return, msg.red == true)
            )
            "broadcast-denied" -> _events.tryEmit(
                WsEvent.BroadcastDenied(msg.reason, msg.id)
            )
            "broadcast-error" -> _events.tryEmit(WsEvent.BroadcastError(msg.reason))
            "call-offer" -> {
                // A call-offer without a sender or offer is dropped before anything is stored or
                // emitted.
                val from = msg.from ?: return
                val offer = msg.offer?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return
                // The offer is stored before the events are emitted, so a collector reacting to
                // CallOffer or PendingIncomingCall can already fetch it with takeIncomingOffer.
                setIncomingOffer(from, offer, msg.callType ?: "audio")
                // CallOffer gets the raw callType, which may be null, while the stored offer and
                // the pending call fall back to "audio".
                _events.tryEmit(
                    WsEvent.CallOffer(from, offer, msg.callType)
                )
                // The pending call is emitted in both foreground and background. Only the
                // notification below depends on foreground.
                _pendingIncomingCall.tryEmit(PendingIncomingCall(from, msg.callType ?: "audio"))
                RingDiag.log("ws call-offer from=$from fg=${foreground}")
                // В фоне звонок показывается только уведомлением.
                if (!foreground) {
                    // In the background the call is shown only through CallNotifier, with the
                    // caller's name if the frame carried one.
                    CallNotifier.showCallNotification(appContext, from, msg.callType, msg.callerName)
                    RingDiag.log("ws call-offer notified")
                } else {
                    RingDiag.log("ws call-offer fg => screen")
                }
            }
            "call-answer" -> _events.tryEmit(
                WsEvent.CallAnswer(
                    msg.from ?: return,
                    msg.answer?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return
                )
            )
            "call-ice" -> _events.tryEmit(
                WsEvent.CallIce(
                    msg.from ?: return,
                    msg.candidate?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: return
                )
            )
            "call-end" -> {
                // call-end is handled even without a sender. The cancel and the event then use "".
                val f = msg.from
                RingDiag.log("ws call-end from=${f ?: ""} fg=${foreground} reason=${msg.reason}")
                if (!foreground) {
                    // A notification is cancelled only in the background, matching the call-offer
                    // branch that posts it only then.
                    CallNotifier.cancelCallNotification(appContext, f ?: "")
                }
                _events.tryEmit(WsEvent.CallEnd(from = f ?: "", reason = msg.reason))
            }
            "call-reject" -> {
                // A missing sender becomes "" for both the notification cancel and the event.
                val f = msg.from ?: ""
                RingDiag.log("ws call-reject from=$f fg=${foreground}")
                if (!foreground) {
                    CallNotifier.cancelCallNotification(appContext, f)
                }
                _events.tryEmit(
                    WsEvent.CallReject(from = f)
                )
            }
            "call-busy" -> _events.tryEmit(WsEvent.CallBusy(msg.from ?: ""))
            "broadcast-live" -> _events.tryEmit(WsEvent.BroadcastLive(broadcastInfoOf(msg)))
            "broadcast-started" -> _events.tryEmit(WsEvent.BroadcastStarted(broadcastInfoOf(msg)))
            "broadcast-joined" -> _events.tryEmit(WsEvent.BroadcastJoined(broadcastInfoOf(msg)))
            "ghost-joined" -> {
                // ghost-joined emits two events in this order: BroadcastJoined with the full
                // broadcast info, then GhostJoined with just the id.
                _events.tryEmit(WsEvent.BroadcastJoined(broadcastInfoOf(msg)))
                _events.tryEmit(WsEvent.GhostJoined(msg.id ?: ""))
            }
            "broadcast-host-ended" -> _events.tryEmit(WsEvent.BroadcastHostEnded(msg.id ?: "", msg.reason))
            "broadcast-active" -> _events.tryEmit(
                WsEvent.BroadcastList(broadcastListOf(msg.list))
            )
            "broadcast-viewers" -> _events.tryEmit(
                WsEvent.BroadcastViewers(msg.id ?: return, msg.viewers ?: 0)
            )
            "broadcast-viewer-join" -> _events.tryEmit(
                WsEvent.BroadcastViewerJoin(msg.id ?: return, msg.token ?: return)
            )
            "broadcast-viewer-leave" -> _events.tryEmit(
                WsEvent.BroadcastViewerLeave(msg.id ?: return, msg.token ?: return)
            )
            "ghost-count" -> _events.tryEmit(
                WsEvent.GhostCount(msg.id ?: "", msg.count ?: 0)
            )
            "ghost-error" -> _events.tryEmit(
                WsEvent.GhostError(msg.id ?: "", msg.reason)
            )
        }
    }

    // Безопасно вытаскивает список строк из JSON-массива; мусорные элементы пропускаются.
    private fun com.google.gson.JsonElement?.strListOf(): List<String> =
        if (this == null || !this.isJsonArray) emptyList()
        else this.asJsonArray.mapNotNull { runCatching { it.asString }.getOrNull() }

    /**
     * Reads the broadcast fields from the frame's own top level, not from a nested object. Missing
     * fields get defaults: bcastType becomes "video", and red and ceremony are true only when
     * explicitly true.
     */
    private fun broadcastInfoOf(msg: WsMessage): BroadcastInfo {
        return BroadcastInfo(
            id = msg.id ?: "",
            host = msg.host ?: "",
            hostName = msg.hostName ?: "",
            title = msg.title ?: "",
            cover = msg.cover ?: "",
            bcastType = msg.bcastType ?: "video",
            viewers = msg.viewers ?: 0,
            startedAt = msg.startedAt ?: 0L,
            guests = guestsOf(msg.guests),
            angels = msg.angels.strListOf(),
            hungerDone = msg.hungerDone ?: 0,
            red = msg.red == true,
            ceremony = msg.ceremony == true,
        )
    }

    // Битый элемент пропускается, а не ломает весь список (тот же паттерн, что broadcastListOf).
    private fun guestsOf(el: com.google.gson.JsonElement?): List<GuestInfo> =
        if (el == null || !el.isJsonArray) emptyList()
        else el.asJsonArray.mapNotNull {
            // An element that Gson cannot map into GuestInfo is skipped, and the rest of the list
            // is kept.
            runCatching { gson.fromJson(it, GuestInfo::class.java) }.getOrNull()
        }

    /**
     * List elements go straight through Gson into BroadcastInfo, not through broadcastInfoOf, so
     * that method's defaults do not apply here.
     */
    private fun broadcastListOf(listEl: com.google.gson.JsonElement?): List<BroadcastInfo> =
        if (listEl == null || !listEl.isJsonArray) emptyList()
        else listEl.asJsonArray.mapNotNull {
            // A failing element yields null and mapNotNull drops it.
            runCatching { gson.fromJson(it, BroadcastInfo::class.java) }.getOrNull()
        }

    /** История чата эфира: поля разбираются вручную, битые элементы пропускаются. */
    private fun broadcastChatListOf(listEl: com.google.gson.JsonElement?): List<BroadcastChatMsg> =
        if (listEl == null || !listEl.isJsonArray) emptyList()
        else listEl.asJsonArray.mapNotNull { el ->
            runCatching {
                // asJsonObject throws for a non-object element, and a non-numeric ts throws in
                // asLong. runCatching turns both into a skipped element, while a missing field
                // just gets its default.
                val o = el.asJsonObject
                BroadcastChatMsg(
                    from = o.get("from")?.asString ?: "",
                    fromName = o.get("fromName")?.asString ?: "",
                    text = o.get("text")?.asString ?: "",
                    ts = o.get("ts")?.asLong ?: 0L,
                )
            }.getOrNull()
        }

    // Исходящие события. send* возвращают false, если WS не подключён или кадр не ушёл.

    fun sendTyping(to: String) {
        // Unlike the other senders, this skips requireConnected and returns nothing. The frame is
        // handed to the socket if one exists, and otherwise nothing is sent. gson.toJson(to)
        // yields a quoted, escaped JSON string.
        webSocket?.send("""{"type":"typing","to":${gson.toJson(to)}}""")
    }

    // Отправка на неподключённом сокете не молчит: в лог пишется, почему кадр отброшен.
    private fun requireConnected(kind: String): Boolean {
        // webSocket is read once, so the null check and the log refer to the same value.
        val ws = webSocket
        // A socket that exists but has not opened yet, or has not got "ready", still fails this
        // check.
        if (ws == null || !wsConnected) {
            Log.w("WS", "drop $kind: WS not connected (wsConnected=$wsConnected, socket=${ws != null})")
            return false
        }
        return true
    }

    /**
     * JsonObject.addProperty escapes the SDP, so quotes and newlines in it stay valid JSON.
     */
    fun sendCallOffer(to: String, offer: String, callType: String): Boolean {
        if (!requireConnected("call-offer")) return false
        val json = JsonObject()
        json.addProperty("type", "call-offer")
        json.addProperty("to", to)
        json.addProperty("offer", offer)
        json.addProperty("callType", callType)
        // OkHttp's send returns false when the socket is already closing or closed, or its
        // outgoing buffer is full. The "?: false" covers the socket being cleared after
        // requireConnected passed.
        val ok = webSocket?.send(json.toString()) ?: false
        if (!ok) Log.w("WS", "send call-offer: OkHttp send() returned false")
        return ok
    }

    /**
     * Same shape as sendCallOffer, but a failed send is returned as false without a log line.
     */
    fun sendCallAnswer(to: String, answer: String): Boolean {
        if (!requireConnected("call-answer")) return false
        val json = JsonObject()
        json.addProperty("type", "call-answer")
        json.addProperty("to", to)
        json.addProperty("answer", answer)
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendCallIce(to: String, candidate: String): Boolean {
        if (!requireConnected("call-ice")) return false
        val json = JsonObject()
        json.addProperty("type", "call-ice")
        json.addProperty("to", to)
        json.addProperty("candidate", candidate)
        return webSocket?.send(json.toString()) ?: false
    }

    /**
     * Only non-null arguments become fields. For example, sendCallMedia("a", videoOn = false)
     * sends {"type":"call-media","to":"a","videoOn":false}.
     */
    fun sendCallMedia(
        to: String,
        offer: String? = null,
        answer: String? = null,
        videoOn: Boolean? = null
    ): Boolean {
        if (!requireConnected("call-media")) return false
        val json = JsonObject()
        json.addProperty("type", "call-media")
        json.addProperty("to", to)
        offer?.let { json.addProperty("offer", it) }
        answer?.let { json.addProperty("answer", it) }
        videoOn?.let { json.addProperty("videoOn", it) }
        val ok = webSocket?.send(json.toString()) ?: false
        if (!ok) Log.w("WS", "send call-media: OkHttp send() returned false")
        return ok
    }

    /**
     * The raw template is valid JSON only because gson.toJson wraps and escapes the id in quotes.
     * The same holds for the other template-built frames below.
     */
    fun sendCallReject(to: String): Boolean {
        if (!requireConnected("call-reject")) return false
        return webSocket?.send("""{"type":"call-reject","to":${gson.toJson(to)}}""") ?: false
    }

    fun sendCallEnd(to: String): Boolean {
        if (!requireConnected("call-end")) return false
        return webSocket?.send("""{"type":"call-end","to":${gson.toJson(to)}}""") ?: false
    }

    /**
     * This frame carries no target and no payload.
     */
    fun requestCallOffer(): Boolean {
        if (!requireConnected("call-request-offer")) return false
        return webSocket?.send("""{"type":"call-request-offer"}""") ?: false
    }

    fun requestBroadcastList(): Boolean {
        if (!requireConnected("broadcast-list")) return false
        return webSocket?.send("""{"type":"broadcast-list"}""") ?: false
    }

    fun sendBroadcastStart(title: String, bcastType: String = "video", cover: String = "", angels: List<String> = emptyList(), ceremony: Boolean = false): Boolean {
        if (!requireConnected("broadcast-start")) return false
        // For example, sendBroadcastStart("A") sends
        // {"type":"broadcast-start","title":"A","bcastType":"video","cover":"","angels":[]}. The
        // ceremony key is appended only when it is true.
        val ok = webSocket?.send(buildString {
            append("""{"type":"broadcast-start","title":""")
            append(gson.toJson(title))
            append(""","bcastType":""")
            append(gson.toJson(bcastType))
            append(""","cover":""")
            append(gson.toJson(cover))
            append(""","angels":""")
            append(gson.toJson(angels))
            if (ceremony) append(""","ceremony":true""")
            append("}")
        }) ?: false
        return ok
    }

    /** Send current ceremony step. */
    fun sendCeremonyStep(id: String, step: Int): Boolean {
        if (!requireConnected("ceremony-step")) return false
        // step is inserted as a bare JSON number.
        return webSocket?.send("""{"type":"ceremony-step","id":${gson.toJson(id)},"step":$step}""") ?: false
    }

    /** Отправить ник для церемонии. */
    fun sendCeremonyNick(id: String, nick: String): Boolean {
        if (!requireConnected("ceremony-nick")) return false
        val json = JsonObject()
        json.addProperty("type", "ceremony-nick")
        json.addProperty("id", id)
        json.addProperty("nick", nick)
        return webSocket?.send(json.toString()) ?: false
    }

    /** Отправить подпись церемонии; strokesJson — JSON штрихов. */
    fun sendCeremonySign(id: String, strokesJson: String): Boolean {
        if (!requireConnected("ceremony-sign")) return false
        // Передаём как JSON, а не строкой; невалидный ввод уходит пустым массивом.
        val strokes: JsonElement? = try {
            gson.fromJson(strokesJson, JsonElement::class.java)
        } catch (_: Exception) {
            null
        }
        val json = JsonObject()
        json.addProperty("type", "ceremony-sign")
        json.addProperty("id", id)
        // add() embeds the strokes as a JSON value, not as a quoted string.
        json.add("strokes", strokes ?: JsonArray())
        return webSocket?.send(json.toString()) ?: false
    }

    /** Отправить URL видео церемонии. */
    fun sendCeremonyVideo(id: String, url: String): Boolean {
        if (!requireConnected("ceremony-video")) return false
        val json = JsonObject()
        json.addProperty("type", "ceremony-video")
        json.addProperty("id", id)
        json.addProperty("url", url)
        return webSocket?.send(json.toString()) ?: false
    }

    // ─── Мультичат ───

    /** Запрос на место в мультичате. */
    fun sendMultiRequest(id: String): Boolean {
        if (!requireConnected("multichat-request")) return false
        return webSocket?.send("""{"type":"multichat-request","id":${gson.toJson(id)}}""") ?: false
    }

    /** Занять место seat. */
    fun sendTakeSeat(id: String, seat: Int = 0): Boolean {
        if (!requireConnected("multichat-take-seat")) return false
        // seat is a bare number and defaults to 0.
        return webSocket?.send("""{"type":"multichat-take-seat","id":${gson.toJson(id)},"seat":$seat}""") ?: false
    }

    /** Одобрить запрос гостя to. */
    fun sendMultiApprove(id: String, to: String): Boolean {
        if (!requireConnected("multichat-approve")) return false
        return webSocket?.send("""{"type":"multichat-approve","id":${gson.toJson(id)},"to":${gson.toJson(to)}}""") ?: false
    }

    fun sendMultiDeny(id: String, to: String): Boolean {
        if (!requireConnected("multichat-deny")) return false
        return webSocket?.send("""{"type":"multichat-deny","id":${gson.toJson(id)},"to":${gson.toJson(to)}}""") ?: false
    }

    fun sendMultiLeave(id: String): Boolean {
        if (!requireConnected("multichat-leave")) return false
        return webSocket?.send("""{"type":"multichat-leave","id":${gson.toJson(id)}}""") ?: false
    }

    fun sendMultiKick(id: String, to: String): Boolean {
        if (!requireConnected("multichat-kick")) return false
        return webSocket?.send("""{"type":"multichat-kick","id":${gson.toJson(id)},"to":${gson.toJson(to)}}""") ?: false
    }

    fun sendMultiMute(id: String, to: String, kind: String, value: Boolean): Boolean {
        if (!requireConnected("multichat-mute")) return false
        // value is written as a bare true or false, and kind as an escaped string.
        return webSocket?.send("""{"type":"multichat-mute","id":${gson.toJson(id)},"to":${gson.toJson(to)},"kind":${gson.toJson(kind)},"value":$value}""") ?: false
    }

    /** Разбор истории исповедей; битые элементы пропускаются. */
    private fun confessListOf(listEl: com.google.gson.JsonElement?): List<ConfessItem> =
        if (listEl == null || !listEl.isJsonArray) emptyList()
        else listEl.asJsonArray.mapNotNull { el ->
            runCatching {
                // Only text and ts are read from each element. Non-object elements and a
                // non-numeric ts are skipped through runCatching.
                val o = el.asJsonObject
                ConfessItem(
                    text = o.get("text")?.asString ?: "",
                    ts = o.get("ts")?.asLong ?: 0L,
                )
            }.getOrNull()
        }

    /**
     * All four values are added through JsonObject, which escapes them.
     */
    fun sendConfess(id: String, text: String, key: String): Boolean {
        if (!requireConnected("confess-send")) return false
        val json = JsonObject()
        json.addProperty("type", "confess-send")
        json.addProperty("id", id)
        json.addProperty("text", text)
        json.addProperty("key", key)
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendGhostJoin(id: String): Boolean {
        if (!requireConnected("ghost-join")) return false
        return webSocket?.send("""{"type":"ghost-join","id":${gson.toJson(id)}}""") ?: false
    }

    fun sendGhostLeave(id: String): Boolean {
        if (!requireConnected("ghost-leave")) return false
        return webSocket?.send("""{"type":"ghost-leave","id":${gson.toJson(id)}}""") ?: false
    }

    /**
     * giftId goes out under the field name "gift".
     */
    fun sendGift(id: String, giftId: String, key: String): Boolean {
        if (!requireConnected("gift-send")) return false
        return webSocket?.send("""{"type":"gift-send","id":${gson.toJson(id)},"gift":${gson.toJson(giftId)},"key":${gson.toJson(key)}}""") ?: false
    }

    /**
     * The speaker senders all carry the broadcast id, the target and one payload, matching the
     * speaker-offer, speaker-answer and speaker-ice frames parsed above.
     */
    fun sendSpeakerOffer(id: String, to: String, offer: String): Boolean {
        if (!requireConnected("speaker-offer")) return false
        val json = JsonObject()
        json.addProperty("type", "speaker-offer")
        json.addProperty("id", id)
        json.addProperty("to", to)
        json.addProperty("offer", offer)
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendSpeakerAnswer(id: String, to: String, answer: String): Boolean {
        if (!requireConnected("speaker-answer")) return false
        val json = JsonObject()
        json.addProperty("type", "speaker-answer")
        json.addProperty("id", id)
        json.addProperty("to", to)
        json.addProperty("answer", answer)
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendSpeakerIce(id: String, to: String, candidate: String): Boolean {
        if (!requireConnected("speaker-ice")) return false
        val json = JsonObject()
        json.addProperty("type", "speaker-ice")
        json.addProperty("id", id)
        json.addProperty("to", to)
        json.addProperty("candidate", candidate)
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendBroadcastInfoUpdate(id: String, title: String, cover: String): Boolean {
        if (!requireConnected("broadcast-update")) return false
        return webSocket?.send(
            """{"type":"broadcast-update","id":${gson.toJson(id)},"title":${gson.toJson(title)},"cover":${gson.toJson(cover)}}"""
        ) ?: false
    }

    fun sendBroadcastJoin(id: String): Boolean {
        if (!requireConnected("broadcast-join")) return false
        return webSocket?.send("""{"type":"broadcast-join","id":${gson.toJson(id)}}""") ?: false
    }

    fun sendRedToggle(id: String, on: Boolean): Boolean {
        if (!requireConnected("broadcast-red")) return false
        // on is written as a literal true or false.
        return webSocket?.send(
            """{"type":"broadcast-red","id":${gson.toJson(id)},"on":${if (on) "true" else "false"}}"""
        ) ?: false
    }

    fun sendRedPin(id: String, pin: String): Boolean {
        if (!requireConnected("red-enter-pin")) return false
        return webSocket?.send(
            """{"type":"red-enter-pin","id":${gson.toJson(id)},"pin":${gson.toJson(pin)}}"""
        ) ?: false
    }

    fun sendRedPay(id: String, key: String): Boolean {
        if (!requireConnected("red-enter-pay")) return false
        return webSocket?.send(
            """{"type":"red-enter-pay","id":${gson.toJson(id)},"key":${gson.toJson(key)}}"""
        ) ?: false
    }

    fun sendBroadcastLeave(id: String): Boolean {
        if (!requireConnected("broadcast-leave")) return false
        return webSocket?.send("""{"type":"broadcast-leave","id":${gson.toJson(id)}}""") ?: false
    }

    fun sendBroadcastEnd(id: String): Boolean {
        if (!requireConnected("broadcast-end")) return false
        return webSocket?.send("""{"type":"broadcast-end","id":${gson.toJson(id)}}""") ?: false
    }

    fun sendBroadcastOffer(id: String, to: String, offer: String): Boolean {
        if (!requireConnected("broadcast-offer")) return false
        val json = JsonObject()
        json.addProperty("type", "broadcast-offer")
        json.addProperty("id", id)
        json.addProperty("to", to)
        json.addProperty("offer", offer)
        return webSocket?.send(json.toString()) ?: false
    }

    /**
     * Unlike the offer and ice senders, this frame has no "to" field.
     */
    fun sendBroadcastAnswer(id: String, answer: String): Boolean {
        if (!requireConnected("broadcast-answer")) return false
        val json = JsonObject()
        json.addProperty("type", "broadcast-answer")
        json.addProperty("id", id)
        json.addProperty("answer", answer)
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendBroadcastIce(id: String, to: String, candidate: String): Boolean {
        if (!requireConnected("broadcast-ice")) return false
        val json = JsonObject()
        json.addProperty("type", "broadcast-ice")
        json.addProperty("id", id)
        json.addProperty("to", to)
        json.addProperty("candidate", candidate)
        return webSocket?.send(json.toString()) ?: false
    }

    /** Сообщение в чат эфира. */
    fun sendBroadcastChat(id: String, text: String): Boolean {
        if (!requireConnected("broadcast-chat")) return false
        val json = JsonObject()
        json.addProperty("type", "broadcast-chat")
        json.addProperty("id", id)
        json.addProperty("text", text)
        return webSocket?.send(json.toString()) ?: false
    }

    /**
     * generation is bumped first, so the close started here ends in a handleDisconnect that
     * returns early: no Disconnected event and no reconnect. cancelChildren also stops any
     * reconnect already waiting on its delay.
     */
    @Synchronized
    fun disconnect() {
        generation++
        shouldReconnect = false
        scope.coroutineContext.cancelChildren()
        // Close code 1000 with reason "bye". The socket is cleared right away rather than waiting
        // for the close to finish.
        webSocket?.close(1000, "bye")
        webSocket = null
        isConnecting = false
        wsConnected = false
    }

    /** Пересоздать корутин-скоуп на Dispatchers.IO. */
    fun resetScope() {
        // New reconnect coroutines go to the new scope, and disconnect cancels the children of
        // whichever scope is current at that moment.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * isConnected checks only the flag, while isReady also needs a socket object, as
     * requireConnected does.
     */
    val isConnected: Boolean get() = wsConnected
    val isReady: Boolean get() = webSocket != null && wsConnected

    /**
     * Blocks the calling thread: each token read runs in runBlocking, and up to 12 attempts 250 ms
     * apart can take about 3 s in total.
     */
    @Throws(InterruptedException::class)
    fun connectIfNeeded() {
        // This check takes no lock. connect repeats it under the lock, so a race here ends in a
        // no-op connect.
        if (isConnecting || isConnected) return
        var token: String? = null
        // До 12 попыток прочитать токен с паузой 250 мс.
        for (attempt in 0 until 12) {
            // Takes the first value the token flow emits, or null if it completes without one.
            token = runBlocking { prefs.token.firstOrNull() }
            if (!token.isNullOrBlank()) break
            Thread.sleep(250)
        }
        // With no usable token after all attempts, it returns without connecting and without any
        // signal.
        if (token.isNullOrBlank()) return
        // The cached sid is preferred, then the first value of the sid flow, then "". An empty sid
        // leaves mySid unchanged in connect.
        val sid = prefs.cachedSid ?: runBlocking { prefs.sid.firstOrNull() } ?: ""
        shouldReconnect = true
        reconnectDelay = RECONNECT_BASE
        // token is non-null here after the blank check above.
        connect(token!!, sid)
    }

    /**
     * Lets the next scheduled reconnect wait only 500 ms. It does not touch a reconnect already
     * waiting.
     */
    fun resetReconnectBackoff() {
        reconnectDelay = RECONNECT_BASE
    }

    /**
     * Ждёт готовности WS не дольше [timeoutMs], при необходимости запуская подключение.
     *  - `true`  → сокет открыт (или стал открытым в пределах [timeoutMs]).
     *  - `false` → за таймаут не поднялся.
     */
    suspend fun ensureWsReady(timeoutMs: Long = 10_000L): Boolean {
        // Example: with timeoutMs 10000 the loop checks roughly every 300 ms, about 33 times, and
        // a blocking connectIfNeeded inside can use up part of that budget.
        val deadline = System.currentTimeMillis() + timeoutMs
        // Comparing the difference with 0 instead of comparing the two times directly stays
        // correct even if the long values wrap around.
        while (System.currentTimeMillis() - deadline < 0) {
            if (isReady) return true
            if (!isConnecting) {
                resetReconnectBackoff()
                // Any exception from connectIfNeeded, including InterruptedException, is
                // swallowed, and the loop keeps polling.
                try { connectIfNeeded() } catch (_: Exception) {}
            }
            delay(300)
        }
        // A last check after the deadline catches a socket that became ready during the final
        // delay.
        return isReady
    }

    /**
     * foreground is read by the call-offer, call-end and call-reject branches to decide whether a
     * notification is shown or cancelled.
     */
    companion object {
        /**
         * Whether MainActivity is resumed (it sets this in onResume/onPause). Volatile because it is
         * written on the main thread and read on the socket's thread without locking.
         */
        @Volatile var foreground: Boolean = false
        /**
         * This is a getter, so the URL is rebuilt by NetworkModule.serverUrl on every access
         * rather than fixed once.
         */
        private val WS_URL get() = NetworkModule.serverUrl("wss://messenger-host.example/chat", "/chat", "ws")
        /**
         * Reconnect delays are in milliseconds: the first retry after 500, capped at 10000.
         */
        private const val RECONNECT_BASE = 500L
        private const val RECONNECT_MAX = 10_000L
    }
}
