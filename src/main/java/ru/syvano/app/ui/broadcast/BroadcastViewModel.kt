/*
 * Drives the broadcast screens: the room list, hosting, watching, guest seats, gifts and wallet,
 * the red room, confessions, ghost viewing, the ceremony and certificate, follows and the host's
 * room drafts. All state lives in one UiState inside a MutableStateFlow. handleEvent reduces
 * socket events into that state, and user actions send socket messages or call the REST API before
 * copying results into the same state. The RTC manager is wired in init so that its offers,
 * answers and ICE go out over the socket, tagged with the current room id, while incoming
 * signalling is fed back to it from handleEvent. Most room actions need currentId to be set first,
 * by join or by a started or joined event, and return early without it.
 */
package ru.syvano.app.ui.broadcast

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.SurfaceViewRenderer
import retrofit2.HttpException
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.BuyOfficialRequest
import ru.syvano.app.data.model.FollowRequest
import ru.syvano.app.data.model.Follower
import ru.syvano.app.data.model.GiftItem
import ru.syvano.app.data.model.TopupRequest
import ru.syvano.app.data.model.TransferRequest
import ru.syvano.app.data.model.Viewer
import ru.syvano.app.data.model.WalletTx
import ru.syvano.app.data.model.WithdrawRequest
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.BroadcastChatMsg
import ru.syvano.app.data.ws.BroadcastInfo
import ru.syvano.app.data.ws.ConfessItem
import ru.syvano.app.data.ws.GuestInfo
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.data.ws.WsEvent
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.webrtc.BroadcastRTCManager

/**
 * Exposes ws as internal and rtc as public, so code outside the class can reach the socket client
 * and the RTC manager directly. The other collaborators stay private and are used only through the
 * methods here.
 */
@HiltViewModel
class BroadcastViewModel @Inject constructor(
    internal val ws: WebSocketClient,
    val rtc: BroadcastRTCManager,
    private val prefs: PrefsManager,
    private val api: MilanaApi,
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * Mode names as they appear in bcastType and roomMode. join treats any bcastType other than
     * MODE_AUDIO as a video room, and TAG labels the mute log lines.
     */
    companion object {
        const val MODE_AUDIO = "audio"
        const val MODE_LIVE = "live"
        const val MODE_MULTI = "multi"
        private const val TAG = "MultiVM"
    }

    @Volatile
    private var switchingGhost = false

    /**
     * The single UI state. Every branch replaces it with a copy, so fields that a branch does not
     * name keep their previous values.
     */
    // Mutable backing state; exposed read-only as [ui].
    internal val _ui = MutableStateFlow(UiState())
    /**
     * Collectors see only the latest value. StateFlow keeps a single value and skips equal ones,
     * so intermediate copies made in quick succession may never be observed.
     */
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** Кэш черновиков комнаты по типу вкладки. */
    private val roomBuffers = mutableMapOf<String, RoomDraft>()

    // Черновик настроек комнаты
    data class RoomDraft(
        val name: String = "",
        val cover: String = "",
        val bg: String = "standart",
        val angels: List<String> = emptyList()
    )

    /**
     * One row of the in-room gift feed. count and ts let GiftReceived fold repeats into one row:
     * the same sender and gift within 6000 ms raises count and refreshes ts instead of adding a
     * row.
     */
    data class GiftFeedItem(
        val fromName: String,
        val gift: String,
        val price: Int,
        val count: Int = 1,
        val ts: Long = 0L
    )

    /**
     * A pending seat request as moderators see it. from is the requester's token. MultiRequest
     * uses it to skip duplicates, and approveGuest, denyGuest and removeGuestLocal filter by it.
     */
    data class GuestRequest(
        val from: String,
        val fromName: String
    )

    // Состояние UI
    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val list: List<BroadcastInfo> = emptyList(),
        val isOfficial: Boolean = true,

        // режим публикации
        val hosting: Boolean = false,
        // режим зрителя
        val watching: Boolean = false,
        val currentId: String? = null,
        val viewerCount: Int = 0,
        val hostName: String = "",
        val hostToken: String = "",
        val title: String = "",
        val cover: String = "",
        val startedAt: Long = 0L,
        val chatMessages: List<BroadcastChatMsg> = emptyList(),
        // мой токен в чате
        val myToken: String = "",
        val myNick: String = "",
        // есть ли свой аватар
        val myHasAvatar: Boolean = false,
        // список «Мои души»
        val souls: List<Viewer> = emptyList(),
        val soulsLoading: Boolean = false,
        val soulsLoaded: Boolean = false,
        // --- РЕЖИМЫ комнат ---
        val roomMode: String = "live",
        val roomName: String = "",
        val roomCover: String = "",
        val roomBg: String = "standart",
        val roomAngels: List<String> = emptyList(),
        val roomSaving: Boolean = false,
        // голод пилота и месяц, к которому он относится
        val hunger: Int = 0,
        val hungerMonth: String = "",
        // --- ГОСТЕВОЙ ПОДИУМ ---
        // режим эфира
        val bcastMode: String = "video",
        val bcastAngels: List<String> = emptyList(),
        // гости на сцене
        val guestList: List<GuestInfo> = emptyList(),
        // очередь заявок на сцену
        val pendingRequests: List<GuestRequest> = emptyList(),
        // я на сцене?
        val amGuest: Boolean = false,
        // я подал заявку и жду?
        val guestRequested: Boolean = false,
        val mySeat: Int = 0,
        val guestMicOn: Boolean = true,
        val guestCamOn: Boolean = true,
        // уровни голоса по токену
        val voiceLevels: Map<String, Float> = emptyMap(),
        // --- КОШЕЛЁК ---
        val balance: Int = 0,
        val walletLoading: Boolean = false,
        val walletHistory: List<ru.syvano.app.data.model.WalletTx> = emptyList(),
        val giftCatalog: List<ru.syvano.app.data.model.GiftItem> = emptyList(),
        val showGiftSheet: Boolean = false,
        // лента подарков в эфире
        val giftFeed: List<GiftFeedItem> = emptyList(),
        // --- ГОЛОД ПИЛОТА + ЗАРАБОТОК ЗА МЕСЯЦ ---
        val hungerDone: Int = 0,
        val monthEarned: Int = 0,
        val officialTiers: Map<String, Int> = emptyMap(),

        // флаг падения соединения
        val wsDown: Boolean = false,
        // состояние своих микрофона и камеры у хоста
        val hostMicOn: Boolean = true,
        val hostCamOn: Boolean = true,
        // заблокированы ли микрофон/камера
        val lockedMic: Boolean = false,
        val lockedCam: Boolean = false,
        val isFollowing: Boolean = false,
        val followBusy: Boolean = false,
        // --- ПОДПИСЧИКИ ---
        val followers: List<Follower> = emptyList(),
        val followersLoading: Boolean = false,
        // --- КРАСНАЯ ПАПКА ---
        val isRed: Boolean = false,
        val redDoor: Boolean = false,
        val redBusy: Boolean = false,
        val redPinError: String? = null,
        val redLocked: Boolean = false,
        // --- ИСПОВЕДАЛЬНЯ ---
        val confessions: List<ru.syvano.app.data.ws.ConfessItem> = emptyList(),
        val confessBusy: Boolean = false,
        // --- ПРИЗРАК ---
        val ghostMode: Boolean = false,
        val ghostBusy: Boolean = false,
        val ghostSinceTs: Long = 0L,
        val ghostCount: Int = 0,
        // --- ОБРЯД ---
        val ceremonyOn: Boolean = false,
        val ceremonyStep: Int = 0,
        val ceremonyNick: String = "",
        val iSigned: Boolean = false,
        val partnerSigned: Boolean = false,
        val ceremonyBusy: Boolean = false,
        val ceremonyDone: Boolean = false,
        // --- СЕРТИФИКАТ ---
        val certUrl: String? = null,
        val videoSavedLocally: Boolean = false,
        // дней до конца срока сертификата, по умолчанию -1
        val certDaysLeft: Int = -1,
        // --- СЕРТИФИКАТ — ЗАКАЗ ---
        // идёт отправка заказа
        val certOrderBusy: Boolean = false,
        // заказ отправлен
        val certOrderSent: Boolean = false
    )

    /**
     * Starts the long-lived collectors on viewModelScope, so all of them stop when the view model
     * is cleared, and registers the RTC signalling callbacks once. The callbacks read currentId
     * and hostToken when they fire, not at registration, so they always target the room that is
     * current at that moment. With no room open they send an empty room id.
     */
    init {
        // Subscribe to WebSocket events, each paired with the official status read as it comes
        viewModelScope.launch {
            // Each event is reduced once and in order: a status change re-runs none of them, and
            // none is dropped for a newer one.
            val pair = WsEventFlagPair()
            // isOfficial().first() is read inside map for every event, so the flag paired with an
            // event is the status at the moment that event is processed, not when the collector
            // started.
            ws.events
                .map { pair(it, prefs.isOfficial().first()) }
                .collect(PairEventCollector(this@BroadcastViewModel))
        }
        // The official status also reaches the state when it changes between events
        viewModelScope.launch {
            // Keeps isOfficial current even while no socket event arrives. checkOfficialAccess and
            // toggleRed read this field to gate official-only actions.
            prefs.isOfficial().collect { _ui.value = _ui.value.copy(isOfficial = it) }
        }
        // My token, for the "me" checks and canModerate
        viewModelScope.launch {
            // myToken starts blank. canModerate grants moderation to a non-host only once the
            // token is non-blank and listed in bcastAngels.
            prefs.token.collect(MyTokenCollector(this@BroadcastViewModel))
        }
        // Audio level metering from RTC
        viewModelScope.launch {
            rtc.audioLevels.collect(VoiceLevelsCollector(this@BroadcastViewModel))
        }
        // Start and stop the metering with the room mode
        viewModelScope.launch {
            // ui is a StateFlow, so this collector sees only distinct successive states and may
            // skip intermediate ones during rapid updates.
            ui.collect(AudioMeteringCollector(this@BroadcastViewModel))
        }
        // Load the stored room hunger counter and its month
        viewModelScope.launch {
            // firstOrNull takes one stored value. An empty flow gives a hunger of 0 and an empty
            // month string.
            val hunger = prefs.roomHunger.firstOrNull() ?: 0
            val month = prefs.roomHungerMonth.firstOrNull() ?: ""
            _ui.value = _ui.value.copy(hunger = hunger, hungerMonth = month)
        }
        // Route RTC signalling through the WebSocket for the current room
        rtc.initCallbacks(
            { offer, viewerToken ->
                ws.sendBroadcastOffer(_ui.value.currentId ?: "", viewerToken, offer)
            },
            { offer, speakerToken ->
                ws.sendSpeakerOffer(_ui.value.currentId ?: "", speakerToken, offer)
            },
            { candidateJson, viewerToken ->
                ws.sendBroadcastIce(_ui.value.currentId ?: "", viewerToken, candidateJson)
            },
            { answer, speaker ->
                val roomId = _ui.value.currentId ?: ""
                // The host's own answer goes out as a broadcast answer
                if (speaker.isNotBlank() && speaker == _ui.value.hostToken) {
                    // Reached only for a non-blank speaker equal to hostToken. A blank speaker
                    // falls through to the speaker answer below, carrying the empty token.
                    ws.sendBroadcastAnswer(roomId, answer)
                } else {
                    ws.sendSpeakerAnswer(roomId, speaker, answer)
                }
            },
            { candidateJson, speaker ->
                val roomId = _ui.value.currentId ?: ""
                if (speaker.isNotBlank() && speaker == _ui.value.hostToken) {
                    // Host-bound ICE is sent as broadcast ICE addressed to hostToken, mirroring
                    // the answer routing above. Every other speaker, including a blank one, gets
                    // speaker ICE instead.
                    ws.sendBroadcastIce(roomId, _ui.value.hostToken, candidateJson)
                } else {
                    ws.sendSpeakerIce(roomId, speaker, candidateJson)
                }
            },
            { track, speaker ->
                rtc.attachWatchTrack(track, speaker)
            },
            { msg ->
                _ui.value = _ui.value.copy(error = msg)
            },
        )
    }

    /**
     * Reduces one socket event into the state and drives the RTC manager. Most room-scoped
     * branches pass through isOn, so events for any room other than currentId are dropped.
     * BroadcastLive and BroadcastRed instead refresh the list when they name another room.
     * Disconnected and Ready only flip wsDown, and unlisted event types fall into the empty else
     * branch.
     */
    internal fun handleEvent(ev: WsEvent) {
        when (ev) {
                is WsEvent.Disconnected -> _ui.value = _ui.value.copy(wsDown = true)
                is WsEvent.Ready -> _ui.value = _ui.value.copy(wsDown = false)
                is WsEvent.BroadcastList -> _ui.value = _ui.value.copy(loading = false, list = ev.list)
                is WsEvent.BroadcastStarted -> {
                    val info = ev.info
                    // Becoming host resets every per-room field a previous room could have left
                    // behind: chat, pending requests, guest flags, red, confession, ghost and
                    // ceremony state. The rest comes from info, and a blank bcastType is treated
                    // as video. hostToken is not set here, unlike in BroadcastJoined.
                    _ui.value = _ui.value.copy(
                        error = null, hosting = true, watching = false,
                        currentId = info.id, viewerCount = info.viewers, hostName = info.hostName,
                        title = info.title, cover = info.cover, startedAt = info.startedAt,
                        chatMessages = emptyList(),
                        bcastMode = info.bcastType.ifBlank { "video" },
                        bcastAngels = info.angels,
                        guestList = info.guests, pendingRequests = emptyList(),
                        amGuest = false, guestRequested = false,
                        hungerDone = info.hungerDone,
                        isRed = false, redDoor = false, redBusy = false,
                        redPinError = null, redLocked = false,
                        confessions = emptyList(), confessBusy = false,
                        ghostMode = false, ghostBusy = false, ghostSinceTs = 0L, ghostCount = 0,
                        ceremonyOn = info.ceremony, ceremonyStep = 0, ceremonyNick = "",
                        partnerSigned = false,
                        ceremonyDone = false, certUrl = null
                    )
                }
                is WsEvent.BroadcastLive -> if (_ui.value.currentId == ev.info.id) {
                    // An update for the open room refreshes its counts, title, cover, angels,
                    // guests and hunger progress in place. A live event for any other room just
                    // calls fetchList, which keeps loading set until BroadcastList arrives.
                    _ui.value = _ui.value.copy(
                        viewerCount = ev.info.viewers, title = ev.info.title,
                        cover = ev.info.cover, startedAt = ev.info.startedAt,
                        bcastAngels = ev.info.angels, guestList = ev.info.guests,
                        hungerDone = ev.info.hungerDone
                    )
                } else fetchList()
                is WsEvent.BroadcastJoined -> {
                    // isRed comes from info here, whereas hosting always starts with isRed false.
                    // The confession and ghost fields are not named in this copy, so a ghost
                    // rejoin keeps ghostMode and ghostSinceTs.
                    val info = ev.info
                    // Joining as a viewer resets the same per-room fields. It also stores the host
                    // token.
                    _ui.value = _ui.value.copy(
                        error = null, watching = true,
                        currentId = info.id, viewerCount = info.viewers, hostName = info.hostName,
                        hostToken = info.host, title = info.title, cover = info.cover,
                        startedAt = info.startedAt,
                        bcastMode = info.bcastType.ifBlank { "video" },
                        bcastAngels = info.angels,
                        guestList = info.guests, pendingRequests = emptyList(),
                        amGuest = false, guestRequested = false,
                        hungerDone = info.hungerDone,
                        isRed = info.red, redDoor = false, redBusy = false,
                        redPinError = null, redLocked = false,
                        ceremonyOn = info.ceremony, ceremonyStep = 0, ceremonyNick = "",
                        partnerSigned = false,
                        ceremonyDone = false, certUrl = null
                    )
                    // Runs after the state update because loadFollowState reads hostToken and
                    // watching from the state. It returns early unless watching is true and the
                    // host token is known.
                    loadFollowState()
                    // В режиме мест сразу готовим приём от уже сидящих гостей.
                    if (isSeatMode()) {
                        for (guest in info.guests) {
                            // The second argument asks for video. In audio mode the seated guests
                            // get audio-only receiving legs; in multi mode they get video.
                            rtc.ensureWatchPc(guest.token, !isAudio())
                        }
                    }
                }
                is WsEvent.BroadcastDenied -> when (ev.reason) {
                    "no-pin" -> _ui.value = _ui.value.copy(
                        error = "Сначала задай PIN в настройках профиля",
                        hosting = _ui.value.hosting
                    )
                    "red-bad-pin" -> _ui.value = _ui.value.copy(
                        error = null, redBusy = false,
                        redPinError = "Неверный PIN"
                    )
                    "red-door" -> _ui.value = _ui.value.copy(
                        error = null, redDoor = true, redBusy = false,
                        redPinError = null, redLocked = false
                    )
                    "red-locked" -> _ui.value = _ui.value.copy(
                        error = null, redBusy = false,
                        redPinError = "PIN заблокирован на 5 минут — только платный вход",
                        redLocked = true
                    )
                    "red-no-funds", "insufficient" -> _ui.value = _ui.value.copy(
                        error = "Не хватает грехов (нужно 20000)",
                        redBusy = false
                    )
                    else -> {
                        // Any other denial reason, including an unknown or null one, is treated as
                        // lacking official access. Hosting media stops, and both hosting and
                        // watching are cleared.
                        rtc.stopHost()
                        _ui.value = _ui.value.copy(
                            error = "Только для официальных аккаунтов",
                            hosting = false, watching = false
                        )
                    }
                }
                is WsEvent.BroadcastOffer -> if (_ui.value.watching && isOn(ev.id)) {
                    // Offer сообщает токен хоста.
                    if (!ev.host.isNullOrBlank()) {
                        _ui.value = _ui.value.copy(hostToken = ev.host)
                    }
                    // The sender falls back from from, to the offer's host field, to the stored
                    // hostToken. For example, a blank from with host "h1" gives "h1"; if all three
                    // are blank the offer is dropped.
                    val from = ev.from.ifBlank { ev.host ?: "" }
                    val offerFrom = from.ifBlank { _ui.value.hostToken }
                    if (offerFrom.isNotBlank()) {
                        // ensureWatchPc runs first so a peer connection for that token exists
                        // before the offer is applied. The host's offer always asks for video,
                        // unlike speaker legs, which follow isAudio.
                        rtc.ensureWatchPc(offerFrom, true)
                        rtc.handleWatchOffer(ev.offer, offerFrom)
                    }
                }
                is WsEvent.BroadcastAnswer -> if ((_ui.value.hosting || _ui.value.amGuest) && isOn(ev.id)) {
                    // The answer goes to the publishing leg keyed by the sender token. Only a host
                    // or an on-stage guest in this room publishes, so other clients ignore it.
                    rtc.handleHostAnswer(ev.from, ev.answer)
                }
                is WsEvent.BroadcastIce -> if (isOn(ev.id)) {
                    // One ICE event can feed two legs. A host or guest applies it to its
                    // publishing leg for the sender, and a watcher also applies it to its
                    // receiving leg.
                    if (_ui.value.hosting || _ui.value.amGuest) rtc.handleHostIce(ev.from, ev.candidate)
                    if (_ui.value.watching) {
                        // As with offers, a blank sender means the host.
                        val s = ev.from.ifBlank { _ui.value.hostToken }
                        if (s.isNotBlank()) {
                            rtc.ensureWatchPc(s, true)
                            rtc.handleWatchIce(ev.candidate, s)
                        }
                    } else if (_ui.value.hosting && ev.from.isNotBlank() && rtc.hasWatchLeg(ev.from)) {
                        // A host that is not watching applies the candidate only if a receiving
                        // leg already exists for the sender, so stray ICE never creates a new leg.
                        rtc.handleWatchIce(ev.candidate, ev.from)
                    }
                }
                is WsEvent.BroadcastHostEnded -> if ((_ui.value.watching || _ui.value.amGuest) && isOn(ev.id)) {
                    // stopGuestPublish acts only when amGuest is set, so an on-stage guest
                    // releases both its publishing and receiving sides. The host's reason, or a
                    // default message, becomes the error.
                    stopGuestPublish()
                    rtc.stopWatch()
                    _ui.value = _ui.value.copy(
                        error = ev.reason ?: "Трансляция завершена",
                        watching = false,
                        currentId = null,
                        amGuest = false,
                        guestRequested = false
                    )
                }
                is WsEvent.BroadcastEnded -> if (isOn(ev.id)) {
                    // Each teardown is guarded by its own role, and stopGuestPublish checks
                    // amGuest itself. A client therefore releases only the media of the roles it
                    // actually held.
                    if (_ui.value.hosting) rtc.stopHost()
                    stopGuestPublish()
                    if (_ui.value.watching) rtc.stopWatch()
                    // The room-scoped fields go back to their defaults, and fetchList follows so
                    // the list is refreshed after the room ends.
                    _ui.value = _ui.value.copy(
                        hosting = false, watching = false, currentId = null,
                        title = "", cover = "", startedAt = 0L,
                        chatMessages = emptyList(), bcastAngels = emptyList(),
                        guestList = emptyList(), pendingRequests = emptyList(),
                        amGuest = false, guestRequested = false, mySeat = 0,
                        giftFeed = emptyList(), hungerDone = 0,
                        ceremonyOn = false, ceremonyStep = 0, ceremonyNick = "",
                        partnerSigned = false,
                        ceremonyDone = false, certUrl = null
                    )
                    fetchList()
                }
                is WsEvent.BroadcastViewerJoin -> if (isOn(ev.id) && (_ui.value.hosting || _ui.value.amGuest)) {
                    // Only a publisher, meaning the host or an on-stage guest, hands a newly
                    // joined viewer token to the RTC manager's host side.
                    rtc.addHostViewer(ev.viewerToken)
                }
                is WsEvent.BroadcastViewerLeave -> if (isOn(ev.id)) {
                    // Leave is forwarded without the role check that join uses. Removing a token
                    // that was never added is left to the RTC manager.
                    rtc.removeHostViewer(ev.viewerToken)
                }
                is WsEvent.BroadcastViewers -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(viewerCount = ev.viewers)
                }

                // ---- гости эфира: offer от спикера
                is WsEvent.SpeakerOffer -> if (isOn(ev.id) &&
                    (_ui.value.watching || _ui.value.amGuest || _ui.value.hosting)) {
                    // Регистрируем PC спикера (по from) и отвечаем.
                    rtc.ensureWatchPc(ev.from, !isAudio())
                    rtc.handleWatchOffer(ev.offer, ev.from)
                }
                // ---- ответ спикера на наш offer
                is WsEvent.SpeakerAnswer -> if (isOn(ev.id) && (_ui.value.hosting || _ui.value.amGuest)) {
                    rtc.handleHostAnswer(ev.from, ev.answer)
                }
                // ---- ICE для спикера
                is WsEvent.SpeakerIce -> if (isOn(ev.id)) {
                    // Публикующая сторона — ICE к своему PC по token=from.
                    if (_ui.value.hosting || _ui.value.amGuest) rtc.handleHostIce(ev.from, ev.candidate)
                    // Принимающая сторона — ICE в watch-leg от from.
                    if (_ui.value.watching || _ui.value.amGuest) {
                        // A guest is both publisher and receiver, so it feeds both legs.
                        // ensureWatchPc makes sure a receiving leg for the sender exists before
                        // the candidate is applied.
                        rtc.ensureWatchPc(ev.from, !isAudio())
                        rtc.handleWatchIce(ev.candidate, ev.from)
                    }
                }
                // ---- подарки в ленту
                is WsEvent.GiftReceived -> if (isOn(ev.id)) {
                    val now = System.currentTimeMillis()
                    val feed = _ui.value.giftFeed
                    val last = feed.lastOrNull()
                    // A gift extends the last row only when three things match: the sender name (a
                    // blank one mapped to the default name), the gift, and a gap under 6000 ms.
                    // For example, two identical gifts 2 s apart give one row with count 2, while
                    // a third 7 s later starts a new row.
                    val sameSeries = last != null &&
                        last.fromName == (ev.fromName.ifEmpty { "Пользователь" }) &&
                        last.gift == ev.gift && (now - last.ts) < 6000
                    // A non-matching gift appends a new row with count 1, and the feed is trimmed
                    // to its last 6 entries.
                    val newFeed = if (sameSeries) {
                        // The last row is replaced rather than appended, and its ts moves to now.
                        // A steady stream therefore keeps extending one row as long as each gap
                        // stays under 6 s.
                        feed.dropLast(1) + last!!.copy(count = last.count + 1, ts = now)
                    } else {
                        (feed + GiftFeedItem(
                            ev.fromName.ifEmpty { "Пользователь" },
                            ev.gift, ev.price, 1, now
                        )).takeLast(6)
                    }
                    // hungerDone takes the server's monthSum with each gift, so the progress
                    // follows the server's total rather than prices summed on this side.
                    _ui.value = _ui.value.copy(
                        giftFeed = newFeed,
                        hungerDone = ev.monthSum,
                    )
                }
                is WsEvent.GiftError -> if (isOn(ev.id)) {
                    // An unknown reason yields a null error, which clears any error already shown
                    // instead of showing a message.
                    _ui.value = _ui.value.copy(error = when (ev.reason) {
                        "insufficient" -> "Не хватает грехов — пополни кошелёк"
                        "flood" -> "Помедленнее с подарками"
                        else -> null
                    })
                }
                is WsEvent.WalletUpdated ->
                    _ui.value = _ui.value.copy(balance = ev.balance)
                is WsEvent.BroadcastInfoUpdated -> {
                    // The open room's header changes only when the ids match. The list entry is
                    // updated whichever room is open, and an id not in the list leaves the list
                    // unchanged.
                    if (isOn(ev.id)) {
                        _ui.value = _ui.value.copy(
                            title = ev.title,
                            cover = ev.cover
                        )
                    }
                    // обновляем и в списке эфиров
                    _ui.value = _ui.value.copy(list = _ui.value.list.map {
                        if (it.id == ev.id) it.copy(
                            title = ev.title,
                            cover = ev.cover
                        ) else it
                    })
                }
                is WsEvent.BroadcastChat -> if (isOn(ev.id)) {
                    // Live messages append in arrival order, and only the newest 200 are kept. A
                    // history event replaces the list outright, also capped at 200.
                    val msg = BroadcastChatMsg(ev.from, ev.fromName, ev.text, ev.ts)
                    _ui.value = _ui.value.copy(
                        chatMessages = (_ui.value.chatMessages + msg).takeLast(200)
                    )
                }
                is WsEvent.BroadcastChatHistory -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(chatMessages = ev.messages.takeLast(200))
                }
                is WsEvent.Confess -> if (isOn(ev.id)) {
                    // A confess echo adds the text, keeping the newest 100, and clears
                    // confessBusy, which releases the guard that sendConfession set.
                    val c = ev.text
                    _ui.value = _ui.value.copy(
                        confessions = (_ui.value.confessions + ConfessItem(c, ev.ts)).takeLast(100),
                        confessBusy = false
                    )
                }
                is WsEvent.ConfessHistory -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(confessions = ev.texts.takeLast(100))
                }
                is WsEvent.ConfessError -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(error = when (ev.reason) {
                        "insufficient" -> "Не хватает грехов (исповедь — 100)"
                        "not-in-room" -> "Сначала войди в эфир"
                        "self" -> "Себе исповедоваться нельзя"
                        "duplicate" -> "Уже отправлено"
                        else -> "Не получилось отправить исповедь"
                    }, confessBusy = false)
                }
                is WsEvent.GhostJoined -> {
                    // Applies to the open room or, when currentId is null, to whatever room the
                    // event names. ghostSinceTs uses this device's clock at the moment of arrival.
                    switchingGhost = false
                    if (_ui.value.currentId == ev.id || _ui.value.currentId == null)
                        _ui.value = _ui.value.copy(
                            error = null,
                            ghostMode = true,
                            ghostBusy = false,
                            ghostSinceTs = System.currentTimeMillis(),
                        )
                }
                is WsEvent.GhostCount -> if (isOn(ev.id)) {
                    // Only the open room's hidden-viewer count is shown.
                    _ui.value = _ui.value.copy(ghostCount = ev.count)
                }
                is WsEvent.GhostError -> {
                    // Cleared here as in GhostJoined, so the switch flag never outlives the
                    // server's answer.
                    switchingGhost = false
                    // Uses the same room rule as GhostJoined. ghostBusy is cleared so the UI
                    // can offer the entry again.
                    if (_ui.value.currentId == ev.id || _ui.value.currentId == null) {
                        _ui.value = _ui.value.copy(error = when (ev.reason) {
                            "insufficient" -> "Не хватает грехов на тайный вход (10/мин)"
                            else -> "Тайный вход не удался"
                        }, ghostBusy = false)
                    }
                }
                is WsEvent.GhostEnd -> _ui.value = _ui.value.copy(
                    ghostMode = false, ghostSinceTs = 0L,
                    error = "Грехи кончились — смотришь открыто"
                )
                is WsEvent.CeremonyStep -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(ceremonyStep = ev.step)
                }
                is WsEvent.CeremonyNick -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(ceremonyNick = ev.nick)
                }
                is WsEvent.CeremonySigned -> if (isOn(ev.id)) {
                    // This event marks the partner as signed. This user's own iSigned is set only
                    // by ceremonySign.
                    _ui.value = _ui.value.copy(partnerSigned = true)
                }
                is WsEvent.CeremonyVideo -> if (isOn(ev.id)) {
                    // Видео обряда готово — перечитываем ссылки.
                    loadCeremonyLinks()
                }
                is WsEvent.CeremonyDone -> if (isOn(ev.id)) {
                    // A blank nick in the done event keeps the one already shown. Links and
                    // certificate days are then reloaded, and the wallet is refreshed.
                    _ui.value = _ui.value.copy(
                        ceremonyDone = true,
                        certUrl = ev.certUrl,
                        ceremonyNick = ev.nick.ifBlank { _ui.value.ceremonyNick },
                    )
                    loadCeremonyLinks()
                    loadWallet()
                }
                is WsEvent.CeremonyError -> if (isOn(ev.id)) {
                    // Both insufficient reasons share one text. ceremonyBusy is cleared on every
                    // ceremony error.
                    _ui.value = _ui.value.copy(error = when (ev.reason) {
                        "insufficient" -> "Не хватает грехов (по 500)"
                        "peer-insufficient" -> "Не хватает грехов (по 500)"
                        "not-paired" -> "Пары нет"
                        "bad-nick" -> "Ник короткий или занят"
                        else -> "Церемония не удалась"
                    }, ceremonyBusy = false)
                }

                // ---- множественный эфир: гостевые места
                is WsEvent.MultiRequest -> if (isOn(ev.id) && isSeatMode()) {
                    // Requests are queued only in seat modes and at most once per requester token,
                    // so a repeated request adds no second row.
                    if (_ui.value.pendingRequests.none { it.from == ev.from }) {
                        _ui.value = _ui.value.copy(
                            pendingRequests = _ui.value.pendingRequests +
                                GuestRequest(ev.from, ev.fromName)
                        )
                    }
                }
                is WsEvent.MultiApproved -> if (isOn(ev.id)) {
                    // The approved seat is stored before becomeGuest starts publishing.
                    // becomeGuest receives the server's speaker list so it can connect to each
                    // other on-stage speaker.
                    _ui.value = _ui.value.copy(guestRequested = false, mySeat = ev.seat)
                    becomeGuest(ev.speakers, ev.audience)
                }
                is WsEvent.MultiGuestMoved -> if (isOn(ev.id)) {
                    // The self check moves only mySeat. The guest list is updated for any token,
                    // and a token not in the list is ignored.
                    if (ev.token == _ui.value.myToken) {
                        _ui.value = _ui.value.copy(mySeat = ev.seat)
                    }
                    _ui.value = _ui.value.copy(
                        guestList = _ui.value.guestList.map {
                            if (it.token == ev.token) it.copy(seat = ev.seat) else it
                        }
                    )
                }
                is WsEvent.MultiDenied -> if (isOn(ev.id)) {
                    // guestRequested is cleared so that requestGuest and takeSeat can be tried
                    // again.
                    _ui.value = _ui.value.copy(
                        error = when (ev.reason) {
                            "full" -> "Мест нет"
                            "taken" -> "Место занято"
                            "bad-seat" -> "Выбери свободное место"
                            else -> "Отклонено"
                        },
                        guestRequested = false
                    )
                }
                is WsEvent.MultiGuestJoined -> if (isOn(ev.id)) {
                    val cur = _ui.value.guestList
                    // Не дублируем по token: у уже известного гостя обновляем место, только если оно было 0.
                    if (cur.none { it.token == ev.token }) {
                        _ui.value = _ui.value.copy(
                            guestList = cur + GuestInfo(ev.token, ev.name, ev.seat)
                        )
                    } else {
                        // For example, a guest already listed with seat 0 takes ev.seat, while one
                        // already at seat 3 keeps 3.
                        _ui.value = _ui.value.copy(
                            guestList = cur.map {
                                if (it.token == ev.token && it.seat == 0) it.copy(seat = ev.seat) else it
                            }
                        )
                    }
                    // Публикующие отдают гостю свой поток, хост и зрители принимают его поток.
                    if (_ui.value.hosting || _ui.value.amGuest) rtc.offerToSpeaker(ev.token)
                    // After the list update, publishers offer their stream to the new guest. The
                    // host also starts a receiving leg for that guest, and an off-stage watcher
                    // only ensures one exists. isVideoSpeaker is false in audio mode, so those
                    // legs are audio-only.
                    val isVideoSpeaker = !isAudio()
                    if (_ui.value.hosting) rtc.startWatch(null, isVideoSpeaker, ev.token)
                    if (_ui.value.watching && !_ui.value.amGuest) rtc.ensureWatchPc(ev.token, isVideoSpeaker)
                }
                is WsEvent.MultiGuestLeft -> if (isOn(ev.id)) {
                    // A guest leaving tears down its legs on this side and removes it from both
                    // the guest and request lists, with no error shown.
                    removeGuestLocal(ev.token, null)
                }
                is WsEvent.MultiGuestKicked -> if (isOn(ev.id)) {
                    if (ev.token == _ui.value.myToken) {
                        // Меня выкинули — в зрители.
                        stopGuestPublish()
                        // When the kicked token is mine, publishing stops first and the seat and
                        // guest flags are cleared. rejoinAsViewer then keeps the user in the room
                        // as a viewer.
                        _ui.value = _ui.value.copy(
                            guestList = _ui.value.guestList.filterNot { it.token == ev.token },
                            error = "Вас убрали из эфира",
                            amGuest = false,
                            guestRequested = false,
                            mySeat = 0
                        )
                        // Sends a fresh join so the server's BroadcastJoined restores viewer state
                        // for the same room.
                        rejoinAsViewer()
                    } else {
                        removeGuestLocal(ev.token, null)
                    }
                }
                is WsEvent.MultiMuted -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(
                        guestList = _ui.value.guestList.map {
                            // The target guest's muted kinds are updated. For example, muted [mic]
                            // plus a cam mute with value true gives [mic, cam], and distinct
                            // prevents duplicates; value false removes the kind.
                            if (it.token == ev.token) it.copy(
                                muted = if (ev.value) (it.muted + ev.kind).distinct()
                                        else it.muted - ev.kind
                            ) else it
                        }
                    )
                    // Если это про меня — синхронизируем локальный state и публикацию.
                    if (ev.token == _ui.value.myToken && _ui.value.amGuest) {
                        // Only "cam" is handled as the camera; any other kind is treated as the
                        // microphone.
                        if (ev.kind == "cam") {
                            _ui.value = _ui.value.copy(
                                lockedCam = ev.value,
                                error = if (ev.value) "Ведущий выключил вам камеру" else null
                            )
                            // Publishing resumes only when the lock is lifted and the guest's own
                            // switch is on. Unlocking therefore does not turn on a camera the
                            // guest had switched off.
                            rtc.setPublishCamEnabled(!ev.value && _ui.value.guestCamOn)
                            Log.d(TAG, "multi-muted self cam value=${ev.value} guestCamOn=${_ui.value.guestCamOn} publish=${!ev.value && _ui.value.guestCamOn}")
                        } else {
                            _ui.value = _ui.value.copy(
                                lockedMic = ev.value,
                                error = if (ev.value) "Ведущий заглушил вам микрофон" else null
                            )
                            // Same rule for the microphone: lockedMic must be off and guestMicOn
                            // on.
                            rtc.setPublishMicEnabled(!ev.value && _ui.value.guestMicOn)
                            Log.d(TAG, "multi-muted self mic value=${ev.value} guestMicOn=${_ui.value.guestMicOn} publish=${!ev.value && _ui.value.guestMicOn}")
                        }
                    }
                }
                is WsEvent.BroadcastError -> {
                    // Any broadcast error stops hosting media and clears hosting, watching and the
                    // room. errorText maps known reasons to messages.
                    rtc.stopHost()
                    _ui.value = _ui.value.copy(
                        error = errorText(ev.reason),
                        hosting = false, watching = false, currentId = null
                    )
                }
            is WsEvent.BroadcastRed -> if (_ui.value.currentId == ev.id) {
                // The open room's red flag is updated in place. For another room the list is
                // refreshed to pick up the change.
                _ui.value = _ui.value.copy(isRed = ev.red)
            } else fetchList()

            else -> {}
        }
    }

    /**
     * Room filter used by most event branches. It is true only when the event id equals currentId,
     * so with no room open nothing matches.
     */
    private fun isOn(id: String) = _ui.value.currentId == id

    /**
     * loading is set first and cleared by the BroadcastList event.
     */
    fun fetchList() {
        _ui.value = _ui.value.copy(loading = true)
        // A false result means nothing was sent, so loading is cleared at once along with the
        // no-connection error.
        if (!ws.requestBroadcastList()) _ui.value = _ui.value.copy(loading = false, error = "Нет подключения к серверу")
    }

    /** Enters [b] as a viewer; the server answers with broadcast-joined or a red-door denial. */
    fun join(b: BroadcastInfo) {
        // currentId and hostToken are set before the join goes out, so the RTC callbacks and isOn
        // checks already target this room. watching itself is set only by BroadcastJoined.
        _ui.value = _ui.value.copy(error = null, currentId = b.id, hostToken = b.host)
        // The receiving side is prepared before the server answers. Video is requested unless the
        // room's bcastType is audio.
        rtc.startWatch(null, b.bcastType != MODE_AUDIO, b.host)
        if (!ws.sendBroadcastJoin(b.id)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
    }

    fun leave() {
        // Without an open room nothing is sent. The leave is sent before local teardown, and guest
        // publishing stops before the receiving legs, the same order used when the host ends.
        val id = _ui.value.currentId ?: return
        ws.sendBroadcastLeave(id)
        stopGuestPublish()
        rtc.stopWatch()
        _ui.value = _ui.value.copy(watching = false, currentId = null, amGuest = false, guestRequested = false)
    }

    fun startBroadcast(mode: String = _ui.value.roomMode, title: String? = null) {
        // mode defaults to the current host tab. startBroadcastWithMode does the work in a
        // coroutine, so this call returns before it finishes.
        viewModelScope.launch { startBroadcastWithMode(this@BroadcastViewModel, mode, title) }
    }

    fun stopBroadcast() {
        val id = _ui.value.currentId ?: return
        // Local hosting media is released before the end message is sent.
        rtc.stopHost()
        // The server's broadcast-ended resets the room; without a connection it is reset here.
        if (!ws.sendBroadcastEnd(id)) _ui.value = _ui.value.copy(hosting = false, currentId = null)
    }

    /**
     * Both checks read bcastType of the open room, set on start or join. Any other value, such as
     * video, matches neither.
     */
    fun isMulti() = _ui.value.bcastMode == "multi"
    fun isAudio() = _ui.value.bcastMode == "audio"
    /** Multi + audio: guests take a numbered seat. */
    fun isSeatMode() = isMulti() || isAudio()
    /** True while this client publishes media (host or guest). */
    fun isPublishing() = _ui.value.hosting || _ui.value.amGuest

    /** Host or mod — client-side gate for host moderation controls. */
    fun canModerate(): Boolean {
        val s = _ui.value
        if (s.hosting) return true
        // A non-host moderates only with a known token listed in the room's bcastAngels. A blank
        // token never qualifies, even if the list holds a blank entry.
        return s.myToken.isNotBlank() && s.myToken in s.bcastAngels
    }

    /** Bind a watcher renderer to a guest's video (multi-mode viewer tiles). */
    fun attachGuestTile(renderer: SurfaceViewRenderer?, token: String) {
        val r = renderer ?: return
        if (token.isBlank()) return
        // A null renderer or blank token returns early. Otherwise a video receiving leg for the
        // token is ensured before the renderer is attached.
        rtc.ensureWatchPc(token, video = true)
        rtc.attachWatchRenderer(r, token)
    }

    fun detachGuestTile(renderer: SurfaceViewRenderer?, token: String) {
        val r = renderer ?: return
        // Detaching never creates a leg, unlike attachGuestTile.
        if (token.isNotBlank()) rtc.detachWatchRenderer(r, token)
    }

    private fun becomeGuest(speakers: List<String>, audience: List<String>) {
        // Does nothing without an open room.
        if (_ui.value.currentId == null) return
        val audio = isAudio()
        // The video argument to startHost is false in audio mode, so only the microphone is
        // captured there.
        rtc.startHost(!audio, 640, 480, 24)   // audio-only: mic only
        // A seat guest must not be shown as live while nothing is being published.
        if (audio && !rtc.hasHostAudio) {
            _ui.value = _ui.value.copy(error = "Не удалось запустить микрофон")
            return
        }
        // In video mode the step fails only when there is neither a camera track nor audio. A
        // camera failure with working audio still proceeds as a guest.
        if (!audio && rtc.hostLocalVideoTrack == null && !rtc.hasHostAudio) {
            _ui.value = _ui.value.copy(error = "Не удалось запустить камеру")
            return
        }
        // The guest's own switches are applied before amGuest is set, so capture starts in the
        // state the user last chose. The camera switch matters only in video mode.
        if (!audio) rtc.setPublishCamEnabled(_ui.value.guestCamOn)
        rtc.setPublishMicEnabled(_ui.value.guestMicOn)
        // amGuest is set only after capture succeeds, and handleEvent uses it to accept answers
        // and ICE for the publishing leg.
        _ui.value = _ui.value.copy(amGuest = true)
        val me = _ui.value.myToken
        (speakers.distinct().filter { it.isNotBlank() && it != me }).forEach { s ->
            rtc.offerToSpeaker(s)
            // Each other speaker is handled once: blanks and my own token are skipped, and
            // duplicates are removed. For each, the guest offers its stream and prepares to
            // receive theirs, with video only outside audio mode.
            rtc.ensureWatchPc(s, video = !audio)
        }
    }

    private fun stopGuestPublish() {
        // Guarded by amGuest, so calling it as host or viewer never stops the host's own
        // publishing.
        if (!_ui.value.amGuest) return
        rtc.stopHost()
    }

    /** Tear down every media resource for a token on this side and drop it from the lists. */
    private fun removeGuestLocal(token: String, reason: String?) {
        // Removes both the outgoing leg to the token and any receiving leg from it. Any pending
        // request from the same token is dropped as well.
        rtc.removeHostViewer(token)
        rtc.stopWatch(token)
        val s = _ui.value
        _ui.value = s.copy(
            guestList = s.guestList.filterNot { it.token == token },
            pendingRequests = s.pendingRequests.filterNot { it.from == token },
        )
        if (reason != null) _ui.value = _ui.value.copy(error = reason)
    }

    /** Back to viewer mode: re-watch the host and rejoin the broadcast. */
    private fun rejoinAsViewer() {
        // Needs an open room. Receiving legs are cleared, and the host is watched again only if
        // its token is known. The join then brings a fresh BroadcastJoined that resets the room
        // fields.
        val id = _ui.value.currentId ?: return
        val hostToken = _ui.value.hostToken
        rtc.stopWatch()
        if (hostToken.isNotBlank()) rtc.startWatch(null, true, hostToken)
        ws.sendBroadcastJoin(id)
    }

    fun requestGuest() {
        val s = _ui.value
        val id = s.currentId ?: return
        // Only a watcher who is not yet a guest and has no request waiting can ask, and only in
        // seat modes.
        if (s.watching && !s.amGuest && !s.guestRequested) {
            if (!isSeatMode()) return
            val sent = ws.sendMultiRequest(id)
            // guestRequested is set only when the send succeeded. MultiApproved or MultiDenied
            // clears it later.
            if (sent) _ui.value = _ui.value.copy(error = null, guestRequested = true)
            else _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
        }
    }

    fun takeSeat(seat: Int = 0) {
        val st = _ui.value
        val id = st.currentId ?: return
        if (!st.watching || !isSeatMode()) return
        // A non-guest is refused locally once 8 guests are listed. A current guest may still move
        // seats.
        if (!st.amGuest && st.guestList.size >= 8) {
            _ui.value = _ui.value.copy(error = "Мест нет")
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(error = null)
            // awaitSocketForTakeSeat runs on the IO dispatcher. A false result means no seat
            // request is sent.
            val ready = withContext(Dispatchers.IO) {
                awaitSocketForTakeSeat(this@BroadcastViewModel)
            }
            if (!ready) {
                _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
                return@launch
            }
            val current = _ui.value
            // The limit is checked again on fresh state, because the guest list can change while
            // the socket readiness check runs.
            if (current.amGuest || current.guestList.size < 8) {
                // If currentId was cleared while waiting, the id captured at the start is used.
                // seat is passed through unchanged, including the default 0.
                val sent = ws.sendTakeSeat(current.currentId ?: id, seat)
                if (!sent) _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
            } else {
                _ui.value = _ui.value.copy(error = "Мест нет")
            }
        }
    }

    fun approveGuest(token: String) {
        val id = _ui.value.currentId ?: return
        ws.sendMultiApprove(id, token)
        // The request leaves the local queue right away, without waiting for the server.
        _ui.value = _ui.value.copy(
            pendingRequests = _ui.value.pendingRequests.filterNot { it.from == token }
        )
    }

    fun denyGuest(token: String) {
        val id = _ui.value.currentId ?: return
        ws.sendMultiDeny(id, token)
        _ui.value = _ui.value.copy(
            pendingRequests = _ui.value.pendingRequests.filterNot { it.from == token }
        )
    }

    fun kickGuest(token: String) {
        val id = _ui.value.currentId ?: return
        // Only sends the kick. The guest list changes when the server's MultiGuestKicked arrives.
        ws.sendMultiKick(id, token)
    }

    fun leaveGuest() {
        val id = _ui.value.currentId ?: return
        // Order matters: the server is told first, local publishing stops, and the guest flags and
        // host locks are cleared so a later seat starts unlocked.
        ws.sendMultiLeave(id)
        stopGuestPublish()
        _ui.value = _ui.value.copy(
            amGuest = false,
            guestRequested = false,
            mySeat = 0,
            lockedMic = false,
            lockedCam = false,
        )
        // Rejoining as a viewer keeps the user in the same room after stepping down.
        rejoinAsViewer()
    }

    fun toggleGuestMic() {
        // A host lock takes precedence: while lockedMic is set the toggle only shows an error, and
        // guestMicOn stays unchanged.
        if (_ui.value.lockedMic) {
            _ui.value = _ui.value.copy(error = "Микрофон заглушён ведущим")
            return
        }
        val on = !_ui.value.guestMicOn
        _ui.value = _ui.value.copy(guestMicOn = on)
        rtc.setPublishMicEnabled(on)
    }


    fun toggleGuestCam() {
        val s = _ui.value
        // Same lock rule for the camera, using lockedCam and guestCamOn.
        if (s.lockedCam) {
            _ui.value = s.copy(error = "Камера заглушена ведущим")
            return
        }
        val newVal = !s.guestCamOn
        _ui.value = s.copy(guestCamOn = newVal)
        rtc.setPublishCamEnabled(newVal)
    }

    fun muteGuest(token: String, kind: String) {
        val s = _ui.value
        val broadcastId = s.currentId ?: return
        if (token.isBlank()) return
        // Only a host or moderator acting on a listed guest with a non-blank token proceeds.
        if (!s.hosting && !canModerate()) return
        val g: GuestInfo = s.guestList.firstOrNull { it.token == token } ?: return
        val isMuted = g.muted.contains(kind)
        // The kind is flipped from the guest's current muted list, so two calls mute and then
        // unmute. For example, muted [cam] with kind mic sends true.
        val want = !isMuted
        if (!ws.sendMultiMute(broadcastId, token, kind, want)) {
            _ui.value = s.copy(error = "Нет подключения к серверу")
            return
        }
        // The local list is updated only after a successful send. The later MultiMuted echo
        // applies the same change, and distinct keeps it from duplicating.
        val newSet = if (isMuted) g.muted - kind else g.muted + kind
        _ui.value = _ui.value.copy(guestList = s.guestList.map {
            if (it.token == token) it.copy(muted = newSet) else it
        })
    }

    fun toggleHostMic() {
        val s = _ui.value
        // Host switches have no lock; the flag and the publish state flip together.
        val nm = !s.hostMicOn
        _ui.value = s.copy(hostMicOn = nm)
        rtc.setPublishMicEnabled(nm)
    }

    fun toggleHostCam() {
        val s = _ui.value
        val nc = !s.hostCamOn
        _ui.value = s.copy(hostCamOn = nc)
        rtc.setPublishCamEnabled(nc)
    }

    fun switchHostCamera() {
        // Delegates to the RTC manager; no state tracks which camera is active.
        rtc.switchHostCamera()
    }

    // ── Кошелёк и донаты ────────────────────────────────────────────────

    fun loadWallet() {
        viewModelScope.launch {
            // walletLoading brackets the request. On any failure, balance and the month figures
            // keep their previous values and a wallet error is shown.
            _ui.value = _ui.value.copy(walletLoading = true)
            try {
                val st = api.walletState()
                _ui.value = _ui.value.copy(
                    walletLoading = false,
                    balance = st.balance,
                    monthEarned = st.monthEarned,
                    officialTiers = st.officialTiers,
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    walletLoading = false,
                    error = "Кошелёк недоступен",
                )
            }
        }
    }

    fun loadWalletHistory() {
        viewModelScope.launch {
            try {
                // Failures are swallowed, so the previous history stays. The wallet actions call
                // this as a refresh after a change.
                val h = api.walletHistory()
                _ui.value = _ui.value.copy(walletHistory = h.list)
            } catch (e: Exception) { }
        }
    }

    fun toggleGiftSheet() {
        val open = !_ui.value.showGiftSheet
        // Toggling clears any error. The catalog and balance are fetched only when the sheet
        // opens, and a failed fetch keeps the old catalog.
        _ui.value = _ui.value.copy(error = null, showGiftSheet = open)
        if (open) {
            viewModelScope.launch {
                try {
                    val c = api.walletGifts()
                    _ui.value = _ui.value.copy(
                        giftCatalog = c.list,
                        balance = c.balance,
                    )
                } catch (e: Exception) { }
            }
        }
    }

    fun sendGift(giftId: String) {
        val id = _ui.value.currentId ?: return
        // Each send carries a new random UUID as mid, so two taps are two separate sends. A false
        // result means nothing was sent.
        val mid = UUID.randomUUID().toString()
        if (!ws.sendGift(id, giftId, mid)) {
            _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
        }
    }

	fun topupRequest(contact: String, amount: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // onDone is called exactly once. A non-ok reply and an exception both report
                // failure, the exception with its own message when it has one. History is
                // refreshed only on success.
                val res = api.walletTopup(TopupRequest(contact.trim(), amount))
                if (res.ok) {
                    loadWalletHistory()
                    onDone(true, "Заявка отправлена")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                onDone(false, e.message ?: "Ошибка")
            }
        }
    }

	fun withdrawRequest(contact: String, amount: Int, details: String, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val res = api.walletWithdraw(
                    WithdrawRequest(contact.trim(), amount, details.trim()),
                )
                if (res.ok) {
                    loadWalletHistory()
                    onDone(true, "Заявка отправлена")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                // Errors are classified by searching the exception message. For example, a message
                // containing 400 becomes the minimum-withdrawal text. A message containing both
                // codes gets the 403 text, because that check comes first.
                val msg = when {
                    e.message?.contains("403") == true -> "Только для официальных аккаунтов"
                    e.message?.contains("400") == true -> "Минимальный вывод — 10 000 грехов"
                    else -> "Ошибка"
                }
                onDone(false, msg)
            }
        }
    }

	fun resolveNick(phone: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val res = api.walletResolve(phone.trim())
                // Reports the nickname when the lookup is ok, with a blank nickname replaced by
                // the default name. It reports null on a failed lookup or an exception.
                onDone(if (res.ok) res.nickname.ifEmpty { "Пользователь" } else null)
            } catch (_: Exception) {
                onDone(null)
            }
        }
    }

	fun sendTransfer(phone: String, amount: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // A new random UUID is sent as idem on each call. The reply's balance replaces the
                // local one, and net is shown in the success message.
                val idem = UUID.randomUUID().toString()
                val res = api.walletTransfer(TransferRequest(phone.trim(), amount, idem))
                if (res.ok) {
                    _ui.value = _ui.value.copy(balance = res.balance)
                    loadWalletHistory()
                    onDone(true, "Отправлено, дошло ${res.net}")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                onDone(false, transferHttpError(e))
            }
        }
    }

	fun buyOfficial(months: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val idem = UUID.randomUUID().toString()
                val res = api.walletBuyOfficial(BuyOfficialRequest(months, idem))
                if (res.ok) {
                    // On success the balance comes from the reply, and the profile, wallet and
                    // history are reloaded before onDone. Only a message containing 400 gets a
                    // specific failure text.
                    _ui.value = _ui.value.copy(balance = res.balance)
                    profileRepository.getMyProfile()
                    loadWallet()
                    loadWalletHistory()
                    onDone(true, "Официальный статус оформлен")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                val msg = when {
                    e.message?.contains("400") == true -> "Не хватает грехов"
                    else -> "Ошибка"
                }
                onDone(false, msg)
            }
        }
    }


    fun giftOfficial(phone: String, months: Int, onDone: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // Same pattern as sendTransfer, with a new random key each call. 404 is checked
                // before 400 in the exception message.
                val key = java.util.UUID.randomUUID().toString()
                val r = api.walletGiftOfficial(
                    ru.syvano.app.data.model.GiftOfficialRequest(
                        phone = phone.trim(), months = months, key = key
                    )
                )
                if (r.ok) {
                    _ui.value = _ui.value.copy(balance = r.balance)
                    loadWalletHistory()
                    onDone(true, "Подарок отправлен")
                } else onDone(false, "Ошибка")
            } catch (e: Exception) {
                val m = e.message.orEmpty()
                onDone(false, when {
                    m.contains("404") -> "Номер не найден"
                    m.contains("400") -> "Проверь номер и баланс"
                    else -> "Ошибка"
                })
            }
        }
    }

    /**
     * Shared classifier for transfer failures. A message containing 404 means the number was not
     * found, otherwise 400 asks to check number and amount, and anything else is generic.
     */
    private fun transferHttpError(e: Exception): String {
        val m = e.message.orEmpty()
        return when {
            m.contains("404") -> "Номер не найден"
            m.contains("400") -> "Проверь номер и сумму"
            else -> "Ошибка"
        }
    }

    /**
     * Known reason codes map to messages. An unknown non-null reason is shown as it is, and null
     * gives the generic broadcast error.
     */
    private fun errorText(reason: String?): String = when (reason) {
        "no-pin"        -> "Сначала задай PIN в настройках профиля"
        "red-bad-pin"   -> "Неверный PIN"
        "red-locked"    -> "PIN заблокирован на 5 минут — только платный вход"
        "red-door"      -> "Красная комната: нужен PIN или 20000 грехов"
        "red-no-funds"  -> "Не хватает грехов (нужно 20000)"
        "already-live"  -> "Трансляция уже идёт"
        "not-found"     -> "Трансляция не найдена"
        else            -> reason ?: "Ошибка трансляции"
    }

    fun toggleRed() {
        val s = _ui.value
        val cid = s.currentId ?: return
        // Only an official host may toggle. The requested value is the negation of isRed as read
        // at call time, and isRed changes only when the server's BroadcastRed arrives.
        if (s.hosting && s.isOfficial) {
            viewModelScope.launch {
                // toggleRedReady runs on the IO dispatcher. A false result means no toggle is
                // sent.
                val ok = withContext(Dispatchers.IO) { toggleRedReady(this@BroadcastViewModel) }
                if (!ok) {
                    _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
                    return@launch
                }
                if (!ws.sendRedToggle(cid, !s.isRed)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
            }
            return
        }
        _ui.value = s.copy(error = "Только для официальных аккаунтов")
    }
    fun redPin(pin: String) {
        val cid = _ui.value.currentId ?: return
        // The PIN must be exactly 4 characters; its contents are not checked here.
        if (pin.length != 4) {
            _ui.value = _ui.value.copy(redPinError = "PIN — 4 цифры")
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(redBusy = true, redPinError = null)
            val ok = withContext(Dispatchers.IO) { RedPinReady(this@BroadcastViewModel)() }
            // After a successful send redBusy stays set. A red denial or the BroadcastJoined for
            // the room clears it.
            if (!ok || !ws.sendRedPin(cid, pin)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу", redBusy = false)
        }
    }
    fun redPay() {
        val cid = _ui.value.currentId ?: return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(redBusy = true, redPinError = null)
            val ok = withContext(Dispatchers.IO) { RedPayReady(this@BroadcastViewModel)() }
            // Unique request key for this payment
            val key = "red" + System.currentTimeMillis() + (0..999999).random()
            // On a successful send the wallet is reloaded at once, not after the server confirms.
            if (!ok || !ws.sendRedPay(cid, key)) _ui.value = _ui.value.copy(error = "Нет подключения к серверу", redBusy = false)
            else loadWallet()
        }
    }


    // ── Confessions ───────────────────────────────────────────────────────────
    fun sendConfession(text: String) {
        // Text is trimmed and cut to 300 chars. Empty text, a send already in flight, or no open
        // room does nothing.
        val cleaned = text.trim().take(300)
        if (cleaned.isEmpty()) return
        val current = _ui.value
        if (current.confessBusy) return
        val id = current.currentId ?: return
        // confessBusy is set before the coroutine starts, so a second tap is rejected immediately.
        _ui.value = _ui.value.copy(confessBusy = true, error = null)
        viewModelScope.launch {
            // False when the socket is not ready or the send fails; the server's confess echo or
            // confess-error clears confessBusy otherwise.
            val sent = withContext(Dispatchers.IO) {
                sendConfessionOk(this@BroadcastViewModel, id, cleaned)
            }
            if (!sent) {
                _ui.value = _ui.value.copy(confessBusy = false, error = "Нет подключения к серверу")
            }
        }
    }

    // ── Ghost mode ────────────────────────────────────────────────────────────

    /**
     * Switch from "watching as viewer" to "hidden (ghost)" mode:
     * send leave to server, stop viewer RTC, brief pause, then
     * join again as hidden viewer.
     */
    fun switchToGhost() {
        val current = _ui.value
        val id = current.currentId ?: return
        // Only a non-host who is watching and not yet a ghost can switch.
        if (current.hosting || current.ghostMode || !current.watching) return
        // hostToken and the audio flag are captured before the leave, since the state changes
        // below touch the room state.
        val snapshotToken = current.hostToken
        val prevIsAudio = isAudio()
        viewModelScope.launch {
            switchingGhost = true
            ws.sendBroadcastLeave(id)
            rtc.stopWatch()
            // currentId is kept during the switch, so ghost events for this room still pass the
            // room checks.
            _ui.value = _ui.value.copy(
                error = null, watching = false, ghostBusy = true,
            )
            // A fixed 600 ms pause separates the leave from the ghost rejoin.
            kotlinx.coroutines.delay(600)
            rtc.startWatch(null, !prevIsAudio, snapshotToken)
            val ok = withContext(Dispatchers.IO) {
                rejoinAsGhostWhenReady(this@BroadcastViewModel, id)
            }
            // If the rejoin cannot be sent, the user is left out of the room: currentId is cleared
            // and the list is reloaded.
            if (!ok) {
                switchingGhost = false
                _ui.value = _ui.value.copy(
                    error = "Нет подключения к серверу", currentId = null, ghostBusy = false,
                )
                fetchList()
            }
        }
    }

    fun ghostJoin() {
        val current = _ui.value
        // Unlike switchToGhost, this needs only an open room and no ghost entry in progress.
        // ghostBusy is cleared by GhostJoined, GhostError or a failed send.
        if (current.ghostBusy || current.ghostMode || current.hosting) return
        val id = current.currentId ?: return
        _ui.value = _ui.value.copy(ghostBusy = true, error = null)
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { SendGhostJoinWhenReady(this@BroadcastViewModel, id)() }
            if (!ok) {
                _ui.value = _ui.value.copy(ghostBusy = false, error = "Нет подключения к серверу")
            }
        }
    }

    /** Leaves ghost mode. */
    fun ghostLeave() {
        val id = _ui.value.currentId ?: return
        // Ghost mode is cleared locally right after the send, without a server reply, and watching
        // is not restored here.
        ws.sendGhostLeave(id)
        _ui.value = _ui.value.copy(ghostMode = false, ghostSinceTs = 0L)
    }

    // ── Ceremony ──────────────────────────────────────────────────────────────

    /**
     * Checks that the user is in a pair, then asks to start the ceremony.
     */
    fun startCeremony() {
        val current = _ui.value
        // Allowed only while neither hosting nor watching.
        if (current.hosting || current.watching) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(ceremonyBusy = true, error = null)
            val info = try {
                profileRepository.pairMe().getOrNull()
            } catch (_: Exception) { null }
            // A failed pairMe, an exception and a missing or blank partner all count as no pair.
            if (info?.with.isNullOrBlank()) {
                _ui.value = _ui.value.copy(ceremonyBusy = false, error = "Сначала стань парой")
                return@launch
            }
            val ok = withContext(Dispatchers.IO) {
                startCeremonyWhenReady(this@BroadcastViewModel)
            }
            // ceremonyBusy is cleared once startCeremonyWhenReady returns, whether or not it
            // succeeded.
            if (!ok) {
                _ui.value = _ui.value.copy(ceremonyBusy = false, error = "Нет подключения к серверу")
            } else {
                _ui.value = _ui.value.copy(ceremonyBusy = false)
            }
        }
    }

    fun ceremonyStep(step: Int) {
        val id = _ui.value.currentId ?: return
        // Only sends the step. ceremonyStep in the state changes when the CeremonyStep event comes
        // back.
        ws.sendCeremonyStep(id, step)
    }

    // Запись церемонии (CeremonyRecorder) грузится на сервер, ссылка уходит в эфир.
    fun sendCeremonyVideo(file: java.io.File) {
        val id = _ui.value.currentId ?: return
        viewModelScope.launch {
            // The whole file is read into memory and base64-encoded as a data URI on the IO
            // dispatcher. On upload success the returned url is sent to the room; on failure the
            // error message is shown.
            val data = withContext(Dispatchers.IO) { "data:video/mp4;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }
            chatRepository.uploadFile(data, file.name).onSuccess { ws.sendCeremonyVideo(id, it.url) }
                .onFailure { _ui.value = _ui.value.copy(error = "Ошибка загрузки видео: ${it.message}") }
        }
    }


    // ── Церемония: ник и подпись штрихами ──
    fun ceremonyNick(nick: String) {
        val id = _ui.value.currentId ?: return
        // The nick is trimmed and cut to 40 chars, and at least 2 must remain.
        val n = nick.trim().take(40)
        if (n.length < 2) {
            _ui.value = _ui.value.copy(error = "Ник короткий или занят")
            return
        }
        _ui.value = _ui.value.copy(ceremonyBusy = true, error = null)
        viewModelScope.launch {
            // runCatching turns any exception from the send into false. A successful send keeps
            // whatever error is already set rather than clearing it.
            val ok = withContext(Dispatchers.IO) { runCatching { SendCeremonyNickWhenReady(this@BroadcastViewModel, id, n)() }.getOrElse { false } }
            _ui.value = _ui.value.copy(
                ceremonyBusy = false,
                error = if (!ok) "Нет подключения к серверу" else _ui.value.error,
            )
        }
    }

    fun ceremonySign(strokesJson: String) {
        val id = _ui.value.currentId ?: return
        // Signing happens once per iSigned. The flag is set only after a successful send, so a
        // failed send can be retried.
        if (_ui.value.iSigned) return
        _ui.value = _ui.value.copy(ceremonyBusy = true, error = null)
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { runCatching { SendCeremonySignWhenReady(this@BroadcastViewModel, id, strokesJson)() }.getOrElse { false } }
            _ui.value = _ui.value.copy(
                ceremonyBusy = false,
                iSigned = if (ok) true else _ui.value.iSigned,
                error = if (!ok) "Нет подключения к серверу" else _ui.value.error,
            )
        }
    }

    // ── Ссылки церемонии и дни сертификата; ошибки загрузки молча пропускаются ──
    fun loadCeremonyLinks() {
        viewModelScope.launch {
            try {
                // Null fields in the reply keep the current certUrl and nick. Any failure leaves
                // both unchanged.
                val p = api.pairLinks()
                _ui.value = _ui.value.copy(
                    certUrl = p.certUrl ?: _ui.value.certUrl,
                    ceremonyNick = p.nick ?: _ui.value.ceremonyNick,
                )
            } catch (_: Exception) {
            }
        }
        // Starts alongside the links request, not after it.
        loadCertDays()
    }

    fun loadCertDays() {
        viewModelScope.launch {
            try {
                val d = api.certDays()
                // daysLeft is read from a generic map. A missing or non-numeric value becomes 0.
                _ui.value = _ui.value.copy(certDaysLeft = (d["daysLeft"] as? Number)?.toInt() ?: 0)
            } catch (_: Exception) {
            }
        }
    }

    fun markVideoSavedLocally() {
        // «Я сохранил(а)» — самоотчёт пользователя, файл не проверяется.
        _ui.value = _ui.value.copy(videoSavedLocally = true)
    }

    // ── Заказ сертификата ──
    fun orderCert(fields: Map<String, String>) {
        // A second order while one is in flight is ignored.
        if (_ui.value.certOrderBusy) return
        _ui.value = _ui.value.copy(certOrderBusy = true, error = null)
        viewModelScope.launch {
            try {
                api.certOrder(fields)
                _ui.value = _ui.value.copy(certOrderBusy = false, certOrderSent = true)
            } catch (e: Exception) {
                // Причина отказа определяется по тексту ошибки от сервера.
                val code = e.message.orEmpty()
                // Reasons are found by substring search, in the order expired, insufficient,
                // bad-form, not-paired. A message containing both expired and insufficient reports
                // expired.
                val msg = when {
                    code.contains("expired") -> "Месяц вышел — заказ закрыт"
                    code.contains("insufficient") -> "Не хватает грехов (нужно 5000)"
                    code.contains("bad-form") -> "Заполни ФИО, телефон и адрес"
                    code.contains("not-paired") -> "Пары нет"
                    else -> "Заказ не ушёл"
                }
                _ui.value = _ui.value.copy(certOrderBusy = false, error = msg)
            }
        }
    }


    fun sendChat(text: String, onResult: (Boolean) -> Unit = {}) {
        val t = text.trim()
        // onResult is called exactly once: at once with false for empty text or no room, otherwise
        // with the send result when the coroutine finishes.
        if (t.isEmpty()) {
            onResult(false)
            return
        }
        val id = _ui.value.currentId
        if (id == null) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            // SendChatWhenReady is called off the main thread; a false result, not an exception,
            // signals a failed send.
            val ok = withContext(Dispatchers.IO) {
                SendChatWhenReady(this@BroadcastViewModel, id, t)()
            }
            if (!ok) {
                _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
            }
            onResult(ok)
        }
    }

    fun loadFollowState() {
        val host = _ui.value.hostToken
        // Runs only while watching a known host. A failed request leaves isFollowing as it was.
        if (host.isBlank() || !_ui.value.watching) return
        viewModelScope.launch {
            try {
                val state = api.broadcastFollowState(host)
                _ui.value = _ui.value.copy(isFollowing = state.following)
            } catch (e: Exception) {
            }
        }
    }

    fun toggleFollow() {
        val st = _ui.value
        // Only sends a follow. It returns while busy, while already following, or without a host
        // token. The token is captured before the coroutine starts.
        if (st.followBusy || st.isFollowing || st.hostToken.isBlank()) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(followBusy = true)
            try {
                val result = api.broadcastFollow(FollowRequest(st.hostToken))
                if (result.ok) {
                    _ui.value = _ui.value.copy(isFollowing = true, followBusy = false)
                } else {
                    _ui.value = _ui.value.copy(
                        error = if (result.error == "not-watching") "Подписаться можно только в эфире"
                        else "Не получилось подписаться",
                        followBusy = false
                    )
                }
            } catch (e: Exception) {
                // HTTP 403 and 401 get their own texts. Any other code, and any non-HTTP
                // exception, reads as no connection.
                val code = (e as? HttpException)?.code()
                val msg = when (code) {
                    403 -> "Подписаться можно только в эфире"
                    401 -> "Войдите заново"
                    else -> "Нет подключения к серверу"
                }
                _ui.value = _ui.value.copy(error = msg, followBusy = false)
            }
        }
    }

    fun loadFollowers() {
        // followersLoading guards against a second load. A failure keeps the previous list.
        if (_ui.value.followersLoading) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(followersLoading = true)
            try {
                val list = api.broadcastFollowers()
                _ui.value = _ui.value.copy(followers = list.followers, followersLoading = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(followersLoading = false)
            }
        }
    }

    fun attachLocalPreview(renderer: SurfaceViewRenderer?) {
        if (renderer == null) return
        // The renderer becomes a sink of the local capture track only when one exists. Errors from
        // addSink are ignored.
        val track = rtc.hostLocalVideoTrack
        if (track != null) {
            try {
                track.addSink(renderer)
            } catch (e: Exception) {
            }
        }
    }

    fun detachLocalPreview(renderer: SurfaceViewRenderer?) {
        if (renderer == null) return
        try {
            // A missing track makes this a no-op, and errors from removeSink are ignored.
            rtc.hostLocalVideoTrack?.removeSink(renderer)
        } catch (e: Exception) {
        }
    }

    // A blank speaker means the host's own stream.
    fun attachWatchRenderer(renderer: SurfaceViewRenderer?, speaker: String = "") {
        val token = speaker.ifBlank { _ui.value.hostToken }
        // With no speaker and no known host nothing is attached. A null renderer is passed on to
        // the RTC manager unchanged.
        if (token.isBlank()) return
        rtc.attachWatchRenderer(renderer, token)
    }

    fun detachWatchRenderer(renderer: SurfaceViewRenderer?, speaker: String = "") {
        // Unlike attachWatchRenderer, a null renderer returns early here.
        if (renderer == null) return
        val token = speaker.ifBlank { _ui.value.hostToken }
        if (token.isBlank()) return
        rtc.detachWatchRenderer(renderer, token)
    }

    fun clearError() {
        _ui.value = _ui.value.copy(error = null)
    }

    /**
     * Month key in yyyy-MM from the device clock with Locale.US. saveRoom stores it next to the
     * hunger value.
     */
    private fun currentMonth(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    internal suspend fun loadRoomDraft(type: String): RoomDraft {
        // Checks the cache first, then stored prefs. Each stored field has its own default: blank
        // name and cover, the standart background, no angels.
        roomBuffers[type]?.let { return it }
        val name = prefs.roomName(type).firstOrNull().orEmpty()
        val cover = prefs.roomCover(type).firstOrNull().orEmpty()
        val bg = prefs.roomBg(type).firstOrNull() ?: "standart"
        val angels = prefs.roomAngels(type).firstOrNull().orEmpty()
        val draft = RoomDraft(name, cover, bg, angels)
        // Cached per type, so stored values for that type are not read again. saveRoom and
        // setRoomMode overwrite the cache.
        roomBuffers[type] = draft
        return draft
    }

    /** Однократная загрузка данных ведущего. */
    fun loadHostData() {
        // Runs once per view model: after the first completed load, soulsLoaded stays true.
        if (_ui.value.soulsLoading || _ui.value.soulsLoaded) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(soulsLoading = true)
            // A failed profile read leaves myNick and myHasAvatar at their previous values. A
            // failed followers request gives an empty souls list.
            val me = profileRepository.getMyProfile().getOrNull()
            val followers = try {
                api.broadcastFollowers().followers
            } catch (e: Exception) {
                emptyList()
            }
            val mode = prefs.roomMode.firstOrNull() ?: "live"
            val room = loadRoomDraft(mode)
            val hungerMark = prefs.roomHunger.firstOrNull() ?: 0
            val hungerMarkMonth = prefs.roomHungerMonth.firstOrNull().orEmpty()
            // A blank nickname also keeps the previous myNick.
            _ui.value = _ui.value.copy(
                myNick = me?.nickname?.takeIf { it.isNotBlank() } ?: _ui.value.myNick,
                myHasAvatar = me?.hasAvatar ?: _ui.value.myHasAvatar,
                souls = followers.map {
                    // Each follower becomes a Viewer with a blank nick mapped to null and lastSeen
                    // converted to ms. The list is then sorted with ViewedAtDescendingComparator.
                    Viewer(
                        it.token,
                        it.nickname.takeIf { n -> n.isNotBlank() },
                        null,
                        it.hasAvatar,
                        parseLastSeen(it.lastSeen),
                    )
                }.sortedWith(ViewedAtDescendingComparator()),
                soulsLoading = false,
                soulsLoaded = true,
                roomMode = mode,
                roomName = room.name,
                roomCover = room.cover,
                roomBg = room.bg,
                roomAngels = room.angels,
                hunger = hungerMark,
                hungerMonth = hungerMarkMonth,
            )
        }
    }

    fun checkOfficialAccess(): Boolean {
        // Gate for official-only actions. It returns false and shows the official-only error when
        // isOfficial is false.
        if (!_ui.value.isOfficial) {
            _ui.value = _ui.value.copy(error = "Только для официальных аккаунтов")
            return false
        }
        return true
    }

    /** Парсинг ISO-даты ("2026-07-08T12:00:00") в мс. Возвращает 0 если не удалось. */
    private fun parseLastSeen(v: String?): Long {
        if (v.isNullOrBlank()) return 0L
        // A plain number string is taken as ms. Otherwise the text is parsed with the
        // yyyy-MM-dd'T'HH:mm:ss pattern in the device time zone, and anything unparsable gives 0,
        // so "abc" gives 0.
        v.toLongOrNull()?.let { return it }
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(v)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Переключить активную вкладку ведущего: текущий черновик кладётся в кэш,
     * режим сохраняется в prefs, затем загружается черновик новой вкладки.
     */
    fun setRoomMode(mode: String) {
        // Choosing the current tab does nothing, so its unsaved edits are not replaced by the
        // cached draft.
        if (mode == _ui.value.roomMode) return
        viewModelScope.launch {
            // The current tab's unsaved fields are cached before the mode is saved and the new
            // tab's draft is loaded.
            roomBuffers[_ui.value.roomMode] = RoomDraft(
                name = _ui.value.roomName,
                cover = _ui.value.roomCover,
                bg = _ui.value.roomBg,
                angels = _ui.value.roomAngels,
            )
            prefs.saveRoomMode(mode)
            val room = loadRoomDraft(mode)
            _ui.value = _ui.value.copy(
                error = null,
                roomMode = mode,
                roomName = room.name,
                roomCover = room.cover,
                roomBg = room.bg,
                roomAngels = room.angels,
            )
        }
    }


    fun setHunger(text: String) {
        // Keeps only digits, at most 9, so the value always fits an Int. For example, "1 2a3"
        // gives 123, and input without digits gives 0.
        val digits = text.filter { it.isDigit() }.take(9)
        _ui.value = _ui.value.copy(hunger = digits.toIntOrNull() ?: 0)
    }

    fun setRoomName(name: String) {
        // A name longer than 50 characters is rejected, and the previous name stays.
        if (name.length <= 50) _ui.value = _ui.value.copy(roomName = name)
    }

    fun setRoomCover(url: String) {
        _ui.value = _ui.value.copy(roomCover = url)
    }

    fun setRoomBg(bg: String) {
        _ui.value = _ui.value.copy(roomBg = bg)
    }

    fun toggleAngel(token: String) {
        val angels = _ui.value.roomAngels
        // Adds the token if absent and removes it if present. List minus drops only the first
        // matching element.
        _ui.value = _ui.value.copy(
            roomAngels = if (angels.contains(token)) angels - token else angels + token
        )
    }

    fun removeAngel(token: String) {
        // Removes one occurrence of the token; an absent token leaves the list unchanged.
        _ui.value = _ui.value.copy(roomAngels = _ui.value.roomAngels - token)
    }

    fun saveRoom() {
        if (_ui.value.roomSaving) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(roomSaving = true, error = null)
            try {
                var cover = _ui.value.roomCover
                // Если обложка выбрана из галереи (content://) — грузим на сервер.
                if (cover.startsWith("content://")) {
                    val bytes = appContext.contentResolver.openInputStream(Uri.parse(cover))?.use { it.readBytes() }
                    if (bytes != null) {
                        // The MIME type falls back to image/jpeg, and the upload name is always
                        // room.jpg.
                        val mime = appContext.contentResolver.getType(Uri.parse(cover)) ?: "image/jpeg"
                        val dataUri = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                        val upload = chatRepository.uploadFile(dataUri, "room.jpg")
                        // An upload failure stops the save before any prefs are written.
                        upload.exceptionOrNull()?.let {
                            _ui.value = _ui.value.copy(roomSaving = false, error = "Ошибка загрузки фото: ${it.message}")
                            return@launch
                        }
                        cover = upload.getOrThrow().url
                    }
                }
                val mode = _ui.value.roomMode
                // Настройки комнаты: тип → название/обложка/фон/ангелы, голод → голод и текущий месяц.
                prefs.saveRoomType(
                    mode,
                    _ui.value.roomName.trim(),
                    cover,
                    _ui.value.roomBg,
                    _ui.value.roomAngels
                )
                // Hunger is stored together with the current month, and the state's hungerMonth is
                // set to that same month afterwards.
                prefs.saveHunger(_ui.value.hunger, currentMonth())
                // The cache gets the saved values, so a later loadRoomDraft for this tab returns
                // them.
                roomBuffers[mode] = RoomDraft(_ui.value.roomName.trim(), cover, _ui.value.roomBg, _ui.value.roomAngels)
                _ui.value = _ui.value.copy(
                    roomSaving = false,
                    roomName = _ui.value.roomName.trim(),
                    roomCover = cover,
                    hungerMonth = currentMonth()
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(roomSaving = false, error = "Ошибка сохранения: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        // Releases RTC resources when the view model is cleared. The viewModelScope collectors are
        // cancelled by the framework.
        rtc.release()
        super.onCleared()
    }
}
