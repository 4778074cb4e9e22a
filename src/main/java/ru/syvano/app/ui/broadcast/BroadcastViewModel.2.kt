package ru.syvano.app.ui.broadcast

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.syvano.app.data.ws.BroadcastChatMsg
import ru.syvano.app.data.ws.ConfessItem
import ru.syvano.app.data.ws.GuestInfo
import ru.syvano.app.data.ws.WsEvent
import ru.syvano.app.webrtc.BroadcastRTCManager

class BroadcastViewModel : ViewModel() {

    /**
     * Written from more than one thread. GhostJoined and GhostError both clear it, so a
     * ghost-switch attempt is always released whether it succeeds or fails.
     */
    @Volatile
    private var switchingGhost = false

    private val rtc: BroadcastRTCManager

    /**
     * The single UI state. Every branch replaces it with a copy, so fields that a branch does not
     * name keep their previous values.
     */
    private val _ui = MutableStateFlow(UiState())

    private fun handleEvent(ev: WsEvent) {
        when (ev) {
                is WsEvent.Disconnected -> _ui.value = _ui.value.copy(disconnected = true)
                is WsEvent.Ready -> _ui.value = _ui.value.copy(disconnected = false)
                is WsEvent.BroadcastList -> _ui.value = _ui.value.copy(loading = false, list = ev.list)
                is WsEvent.BroadcastStarted -> {
                    val info = ev.info
                    // A new hosted room resets all per-room fields: chat, guests, requests,
                    // red-room, confessions, ghost and ceremony. Stale values from the previous
                    // room are never carried over. A blank type means "video".
                    _ui.value = _ui.value.copy(
                        error = null, hosting = true, watching = false,
                        currentId = info.id, viewers = info.viewers, hostName = info.hostName,
                        title = info.title, cover = info.cover, startedAt = info.startedAt,
                        chatMessages = emptyList(),
                        bcastType = info.bcastType.ifBlank { "video" },
                        angels = info.angels,
                        guestList = info.guests, pendingRequests = emptyList(),
                        amGuest = false, requestSent = false,
                        hungerDone = info.hungerDone,
                        red = false, redDoor = false, redJoining = false,
                        redPinError = null, redLocked = false,
                        confessions = emptyList(), confessSent = false,
                        ghosting = false, ghostPending = false, ghostUntil = 0L, ghostViewers = 0,
                        ceremony = info.ceremony, ceremonyStep = 0, ceremonyNick = "",
                        ceremonyInitiator = false, ceremonyRingOwned = false,
                        ceremonyAllDone = false, ceremonyCertUrl = null,
                        ceremonyVideoShown = false, ceremonyVideoIndex = -1,
                        ceremonyLinksLoading = false, ceremonyLinksLoaded = false
                    )
                }
                is WsEvent.BroadcastLive -> if (_ui.value.currentId == ev.info.id) {
                    // Refreshes the room currently open. A live update for any other room reloads
                    // the list instead.
                    _ui.value = _ui.value.copy(
                        viewers = ev.info.viewers, title = ev.info.title,
                        cover = ev.info.cover, startedAt = ev.info.startedAt,
                        angels = ev.info.angels, guestList = ev.info.guests,
                        hungerDone = ev.info.hungerDone
                    )
                } else fetchList()
                is WsEvent.BroadcastJoined -> {
                    val info = ev.info
                    // Joining as a viewer resets the same per-room fields. It also stores the host
                    // token and turns the local mic and cam off, because the viewer is not
                    // publishing.
                    _ui.value = _ui.value.copy(
                        error = null, watching = true,
                        currentId = info.id, viewers = info.viewers, hostName = info.hostName,
                        hostToken = info.host, title = info.title, cover = info.cover,
                        startedAt = info.startedAt,
                        bcastType = info.bcastType.ifBlank { "video" },
                        angels = info.angels,
                        guestList = info.guests, pendingRequests = emptyList(),
                        amGuest = false, requestSent = false,
                        hungerDone = info.hungerDone,
                        myMicOn = false, myCamOn = false,
                        red = info.red, redDoor = false, redJoining = false,
                        redPinError = null, redLocked = false,
                        ceremony = info.ceremony, ceremonyStep = 0, ceremonyNick = "",
                        ceremonyInitiator = false, ceremonyRingOwned = false,
                        ceremonyAllDone = false, ceremonyCertUrl = null,
                        ceremonyVideoShown = false, ceremonyVideoIndex = -1,
                        ceremonyLinksLoading = false, ceremonyLinksLoaded = false
                    )
                    // Follow state is per host, so it is reloaded on every join.
                    loadFollowState()
                    // В режиме мест сразу готовим приём от уже сидящих гостей.
                    if (isSeatMode()) {
                        // In seat mode the viewer creates a receive leg for each guest already
                        // seated, so their offers have a connection waiting. Video is requested
                        // only when the room is not audio-only.
                        for (guest in info.guests) {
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
                        error = null, redJoining = false,
                        redPinError = "Неверный PIN"
                    )
                    "red-door" -> _ui.value = _ui.value.copy(
                        error = null, redDoor = true, redJoining = false,
                        redPinError = null, redLocked = false
                    )
                    "red-locked" -> _ui.value = _ui.value.copy(
                        error = null, redJoining = false,
                        redPinError = "PIN заблокирован на 5 минут — только платный вход",
                        redLocked = true
                    )
                    "red-no-funds", "insufficient" -> _ui.value = _ui.value.copy(
                        error = "Не хватает грехов (нужно 20000)",
                        redJoining = false
                    )
                    else -> {
                        // Any denial reason not listed above counts as a non-official account.
                        // Hosting is stopped, and both roles are cleared.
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
                    // Picks the sender of the offer: ev.from first, then ev.host. For example,
                    // from="" and host="h1" gives "h1".
                    val from = ev.from.ifBlank { ev.host ?: "" }
                    // If both are blank, it falls back to the host token already stored. Offers
                    // with no sender at all are ignored below.
                    val offerFrom = from.ifBlank { _ui.value.hostToken }
                    if (offerFrom.isNotBlank()) {
                        // The host leg is always created with video on, unlike speaker legs, which
                        // follow isAudio().
                        rtc.ensureWatchPc(offerFrom, true)
                        rtc.handleWatchOffer(ev.offer, offerFrom)
                    }
                }
                is WsEvent.BroadcastAnswer -> if ((_ui.value.hosting || _ui.value.amGuest) && isOn(ev.id)) {
                    // Only a publishing side (host or approved guest) expects answers. Viewers
                    // ignore them.
                    rtc.handleHostAnswer(ev.from, ev.answer)
                }
                is WsEvent.BroadcastIce -> if (isOn(ev.id)) {
                    // A guest can be publisher and viewer at the same time, so ICE may go to both
                    // the publish leg and the watch leg.
                    if (_ui.value.hosting || _ui.value.amGuest) rtc.handleHostIce(ev.from, ev.candidate)
                    if (_ui.value.watching) {
                        val s = ev.from.ifBlank { _ui.value.hostToken }
                        if (s.isNotBlank()) {
                            rtc.ensureWatchPc(s, true)
                            rtc.handleWatchIce(ev.candidate, s)
                        }
                    } else if (_ui.value.hosting && ev.from.isNotBlank() && rtc.hasWatchLeg(ev.from)) {
                        rtc.handleWatchIce(ev.candidate, ev.from)
                    }
                }
                is WsEvent.BroadcastHostEnded -> if ((_ui.value.watching || _ui.value.amGuest) && isOn(ev.id)) {
                    // Guest publishing stops before the watch leg is closed and before currentId
                    // is cleared. After currentId is cleared, isOn() no longer matches this room.
                    stopGuestPublish()
                    rtc.stopWatch()
                    _ui.value = _ui.value.copy(
                        error = ev.reason ?: "Трансляция завершена",
                        watching = false,
                        currentId = null,
                        amGuest = false,
                        requestSent = false
                    )
                }
                is WsEvent.BroadcastEnded -> if (isOn(ev.id)) {
                    // Teardown runs only for the roles actually active, and it runs before state
                    // is reset for the same isOn() reason.
                    if (_ui.value.hosting) rtc.stopHost()
                    stopGuestPublish()
                    if (_ui.value.watching) rtc.stopWatch()
                    _ui.value = _ui.value.copy(
                        hosting = false, watching = false, currentId = null,
                        title = "", cover = "", startedAt = 0L,
                        chatMessages = emptyList(), angels = emptyList(),
                        guestList = emptyList(), pendingRequests = emptyList(),
                        amGuest = false, requestSent = false, myGuestSeat = 0,
                        giftFeed = emptyList(), hungerDone = 0,
                        ceremony = false, ceremonyStep = 0, ceremonyNick = "",
                        ceremonyInitiator = false, ceremonyRingOwned = false,
                        ceremonyAllDone = false, ceremonyCertUrl = null,
                        ceremonyVideoShown = false, ceremonyVideoIndex = -1,
                        ceremonyLinksLoading = false, ceremonyLinksLoaded = false
                    )
                    // After the room ends the user is back on the list, so the list is refreshed.
                    fetchList()
                }
                is WsEvent.BroadcastViewerJoin -> if (isOn(ev.id) && (_ui.value.hosting || _ui.value.amGuest)) {
                    // Only publishers add outgoing legs for new viewers. Removal below runs for
                    // any role and is left to the RTC manager.
                    rtc.addHostViewer(ev.viewerToken)
                }
                is WsEvent.BroadcastViewerLeave -> if (isOn(ev.id)) {
                    rtc.removeHostViewer(ev.viewerToken)
                }
                is WsEvent.BroadcastViewers -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(viewers = ev.viewers)
                }

                // ---- гости эфира: offer от спикера
                is WsEvent.SpeakerOffer -> if (isOn(ev.id) &&
                    (_ui.value.watching || _ui.value.amGuest || _ui.value.hosting)) {
                    // Регистрируем PC спикера (по from) и отвечаем.
                    rtc.ensureWatchPc(ev.from, !isAudio())
                    // A speaker offer can reach a host, a guest or a viewer. A receive leg keyed
                    // by the speaker token is created before the offer is applied.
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
                        // The leg is ensured before ICE is applied, so a candidate that arrives
                        // before the offer still has a connection to attach to.
                        rtc.ensureWatchPc(ev.from, !isAudio())
                        rtc.handleWatchIce(ev.candidate, ev.from)
                    }
                }
                // ---- подарки в ленту
                is WsEvent.GiftReceived -> if (isOn(ev.id)) {
                    // Gifts form a series when the last feed item has the same sender name (blank
                    // becomes "Пользователь"), the same gift, and arrived less than 6000 ms ago.
                    val now = System.currentTimeMillis()
                    val feed = _ui.value.giftFeed
                    val last = feed.lastOrNull()
                    val sameSeries = last != null &&
                        last.fromName == (ev.fromName.ifEmpty { "Пользователь" }) &&
                        last.gift == ev.gift && (now - last.ts) < 6000
                    val newFeed = if (sameSeries) {
                        // Merging refreshes ts to now, so a series keeps extending as long as
                        // gifts stay under 6 s apart. Gifts at 0 s, 5 s and 10 s become a single
                        // item with count 3.
                        feed.dropLast(1) + last!!.copy(count = last.count + 1, ts = now)
                    } else {
                        (feed + GiftFeedItem(
                            ev.fromName.ifEmpty { "Пользователь" },
                            ev.gift, ev.price, 1, now
                        )).takeLast(6)
                    }
                    // hungerDone takes the server's monthly sum as sent, rather than adding the
                    // price locally.
                    _ui.value = _ui.value.copy(
                        giftFeed = newFeed,
                        hungerDone = ev.monthSum,
                    )
                }
                is WsEvent.GiftError -> if (isOn(ev.id)) {
                    // Unknown gift error reasons clear the error, so no message is shown.
                    _ui.value = _ui.value.copy(error = when (ev.reason) {
                        "insufficient" -> "Не хватает грехов — пополни кошелёк"
                        "flood" -> "Помедленнее с подарками"
                        else -> null
                    })
                }
                is WsEvent.WalletUpdated ->
                    _ui.value = _ui.value.copy(wallet = ev.balance)
                is WsEvent.BroadcastInfoUpdated -> {
                    // The open room's title and cover change only if it is this room. The list
                    // entry below is updated for any room id.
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
                    val msg = BroadcastChatMsg(ev.from, ev.fromName, ev.text, ev.ts)
                    _ui.value = _ui.value.copy(
                        chatMessages = (_ui.value.chatMessages + msg).takeLast(200)
                    )
                }
                is WsEvent.BroadcastChatHistory -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(chatMessages = ev.messages.takeLast(200))
                }
                is WsEvent.Confess -> if (isOn(ev.id)) {
                    val c = ev.text
                    _ui.value = _ui.value.copy(
                        confessions = (_ui.value.confessions + ConfessItem(c, ev.ts)).takeLast(100),
                        confessSent = false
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
                    }, confessSent = false)
                }
                is WsEvent.GhostJoined -> {
                    switchingGhost = false
                    // A ghost entry applies only to the current room, or when no room is open yet
                    // (currentId null). Replies for another room still clear switchingGhost above.
                    if (_ui.value.currentId == ev.id || _ui.value.currentId == null)
                        _ui.value = _ui.value.copy(
                            error = null,
                            ghosting = true,
                            ghostPending = false,
                            ghostUntil = System.currentTimeMillis(),
                        )
                }
                is WsEvent.GhostCount -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(ghostViewers = ev.count)
                }
                is WsEvent.GhostError -> {
                    switchingGhost = false
                    // Uses the same room rule as GhostJoined. ghostPending is cleared so the UI
                    // can offer the entry again.
                    if (_ui.value.currentId == ev.id || _ui.value.currentId == null) {
                        _ui.value = _ui.value.copy(error = when (ev.reason) {
                            "insufficient" -> "Не хватает грехов на тайный вход (10/мин)"
                            else -> "Тайный вход не удался"
                        }, ghostPending = false)
                    }
                }
                is WsEvent.GhostEnd -> _ui.value = _ui.value.copy(
                    ghosting = false, ghostUntil = 0L,
                    error = "Грехи кончились — смотришь открыто"
                )
                is WsEvent.CeremonyStep -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(ceremonyStep = ev.step)
                }
                is WsEvent.CeremonyNick -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(ceremonyNick = ev.nick)
                }
                is WsEvent.CeremonySigned -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(ceremonyRingOwned = true)
                }
                is WsEvent.CeremonyVideo -> if (isOn(ev.id)) {
                    // Видео обряда готово — перечитываем ссылки.
                    loadCeremonyLinks()
                }
                is WsEvent.CeremonyDone -> if (isOn(ev.id)) {
                    // A blank nick in the done event keeps the nick received earlier.
                    _ui.value = _ui.value.copy(
                        ceremonyAllDone = true,
                        ceremonyCertUrl = ev.certUrl,
                        ceremonyNick = ev.nick.ifBlank { _ui.value.ceremonyNick },
                    )
                    // Links and wallet are reloaded because the ceremony produces a video and
                    // charges the wallet.
                    loadCeremonyLinks()
                    loadWallet()
                }
                is WsEvent.CeremonyError -> if (isOn(ev.id)) {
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
                    // Requests are de-duplicated by sender, so repeated requests from one user
                    // show once.
                    if (_ui.value.pendingRequests.none { it.from == ev.from }) {
                        _ui.value = _ui.value.copy(
                            pendingRequests = _ui.value.pendingRequests +
                                GuestRequest(ev.from, ev.fromName)
                        )
                    }
                }
                is WsEvent.MultiApproved -> if (isOn(ev.id)) {
                    // The seat is stored before becomeGuest runs, so publishing starts with the
                    // approved seat.
                    _ui.value = _ui.value.copy(requestSent = false, myGuestSeat = ev.seat)
                    becomeGuest(ev.speakers, ev.audience)
                }
                is WsEvent.MultiGuestMoved -> if (isOn(ev.id)) {
                    // If the moved guest is me, my own seat follows as well as the shared list.
                    if (ev.token == _ui.value.myToken) {
                        _ui.value = _ui.value.copy(myGuestSeat = ev.seat)
                    }
                    _ui.value = _ui.value.copy(
                        guestList = _ui.value.guestList.map {
                            if (it.token == ev.token) it.copy(seat = ev.seat) else it
                        }
                    )
                }
                is WsEvent.MultiDenied -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(
                        error = when (ev.reason) {
                            "full" -> "Мест нет"
                            "taken" -> "Место занято"
                            "bad-seat" -> "Выбери свободное место"
                            else -> "Отклонено"
                        },
                        requestSent = false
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
                        _ui.value = _ui.value.copy(
                            guestList = cur.map {
                                if (it.token == ev.token && it.seat == 0) it.copy(seat = ev.seat) else it
                            }
                        )
                    }
                    // Публикующие отдают гостю свой поток, хост и зрители принимают его поток.
                    if (_ui.value.hosting || _ui.value.amGuest) rtc.offerToSpeaker(ev.token)
                    // Video is received from a speaker only in non-audio rooms.
                    val isVideoSpeaker = !isAudio()
                    // The host opens a receive leg for the new guest. Viewers who are not guests
                    // only prepare one and wait for the speaker's offer.
                    if (_ui.value.hosting) rtc.startWatch(null, isVideoSpeaker, ev.token)
                    if (_ui.value.watching && !_ui.value.amGuest) rtc.ensureWatchPc(ev.token, isVideoSpeaker)
                }
                is WsEvent.MultiGuestLeft -> if (isOn(ev.id)) {
                    removeGuestLocal(ev.token, null)
                }
                is WsEvent.MultiGuestKicked -> if (isOn(ev.id)) {
                    if (ev.token == _ui.value.myToken) {
                        // Меня выкинули — в зрители.
                        stopGuestPublish()
                        _ui.value = _ui.value.copy(
                            guestList = _ui.value.guestList.filterNot { it.token == ev.token },
                            error = "Вас убрали из эфира",
                            amGuest = false,
                            requestSent = false,
                            myGuestSeat = 0
                        )
                        rejoinAsViewer()
                    } else {
                        removeGuestLocal(ev.token, null)
                    }
                }
                is WsEvent.MultiMuted -> if (isOn(ev.id)) {
                    _ui.value = _ui.value.copy(
                        guestList = _ui.value.guestList.map {
                            if (it.token == ev.token) it.copy(
                                muted = if (ev.value) (it.muted + ev.kind).distinct()
                                        else it.muted - ev.kind
                            ) else it
                        }
                    )
                    // Если это про меня — синхронизируем локальный state и публикацию.
                    if (ev.token == _ui.value.myToken && _ui.value.amGuest) {
                        // "cam" is the only kind handled separately. Any other kind is treated as
                        // the mic.
                        if (ev.kind == "cam") {
                            _ui.value = _ui.value.copy(
                                camMutedByHost = ev.value,
                                error = if (ev.value) "Ведущий выключил вам камеру" else null
                            )
                            // The camera is published only if the host has not muted it and the
                            // guest's own toggle is on. A host unmute does not turn on a camera
                            // the guest left off.
                            rtc.setPublishCamEnabled(!ev.value && _ui.value.guestCamOn)
                            Log.d("MultiVM", "multi-muted self cam value=${ev.value} guestCamOn=${_ui.value.guestCamOn} publish=${!ev.value && _ui.value.guestCamOn}")
                        } else {
                            _ui.value = _ui.value.copy(
                                amMuted = ev.value,
                                error = if (ev.value) "Ведущий заглушил вам микрофон" else null
                            )
                            // The mic follows the same rule: published only if the host has not
                            // muted it and the guest's own toggle is on.
                            rtc.setPublishMicEnabled(!ev.value && _ui.value.guestMicOn)
                            Log.d("MultiVM", "multi-muted self mic value=${ev.value} guestMicOn=${_ui.value.guestMicOn} publish=${!ev.value && _ui.value.guestMicOn}")
                        }
                    }
                }
                is WsEvent.BroadcastError -> {
                    // A room error ends hosting and watching and leaves the room.
                    rtc.stopHost()
                    _ui.value = _ui.value.copy(
                        error = errorText(ev.reason),
                        hosting = false, watching = false, currentId = null
                    )
                }
            is WsEvent.BroadcastRed -> if (_ui.value.currentId == ev.id) {
                // A red-room flag change for another room just reloads the list.
                _ui.value = _ui.value.copy(red = ev.red)
            } else fetchList()

            else -> {}
        }
    }
}
