/*
 * Backs the chat list and single-chat screens with two StateFlows, and every method changes them
 * by copying the current value. On creation it waits for the saved token, connects the WebSocket
 * and collects its events through ChatEventCollector, which calls the handle methods. loadChat
 * sets currentChatToken, loads the pin, note, history and profile, and starts a one-second history
 * poll; loadSessions starts a one-second session-list poll. Socket, poll and send paths all key
 * messages by their ts, and seenMessageTs keeps a message from being appended twice. The
 * companion's openChat records the chat on screen across instances so that no notification is
 * raised for it.
 */
package ru.syvano.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
import org.json.JSONObject
import retrofit2.HttpException
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.FileInfo
import ru.syvano.app.data.model.pairDisplayName
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.data.ws.WsMessage
import ru.syvano.app.service.NotificationHelper
import ru.syvano.app.ui.profile.BlockDialogInfo
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.VoicePlaybackState
import ru.syvano.app.util.VoicePlayer
import ru.syvano.app.util.VoiceRecorder
import ru.syvano.app.util.userMessage

/**
 * Dependencies come from Hilt. The application context serves the content resolver, the permission
 * check and notifications.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    private val wsClient: WebSocketClient,
    private val prefs: PrefsManager,
    private val voicePlayer: VoicePlayer,
    private val voiceRecorder: VoiceRecorder,
) : ViewModel() {

    /** Pins or unpins a dialog, then reloads the session list. */
    fun toggleDialogPin(token: String, pinned: Boolean) {
        // The pinned argument is the dialog's current state, so true calls unpinChat and false
        // calls pinChat. The list is reloaded after either outcome.
        viewModelScope.launch {
            val result = if (pinned) {
                chatRepository.unpinChat(token)
            } else {
                chatRepository.pinChat(token)
            }
            // A failure is reported as the pin limit being reached
            if (result.exceptionOrNull() != null) {
                _listState.value = _listState.value.copy(error = "Больше 7 закреплённых нельзя")
            }
            // This call also restarts the one-second list poll.
            loadSessions()
        }
    }

    /**
     * An attachment picked for sending. It is held as a content Uri until sendAttachments reads
     * it, and a null mime is sent as application/octet-stream.
     */
    data class PendingUpload(
        val uri: Uri,
        val mime: String?,
        val name: String
    )

    /**
     * The token "admin" always gets the fixed support label. Any other token is named by
     * pairDisplayName from pairNick, nickname and fio.
     */
    private fun displayNameFor(token: String, nickname: String?, fio: String?, pairNick: String? = null): String {
        if (token == "admin") return "Поддержка"
        return pairDisplayName(pairNick, nickname, fio)
    }

    /**
     * Chat-list state. myToken is stored here too, and the chat handlers compare message senders
     * against it.
     */
    private val _listState = MutableStateFlow(ChatListState())
    val listState: StateFlow<ChatListState> = _listState

    /**
     * Internal so that ChatEventCollector can write the note and pair-request fields directly.
     */
    internal val _chatState = MutableStateFlow(ChatState())
    val chatState: StateFlow<ChatState> = _chatState

    /**
     * The player's own state, exposed unchanged; toggleVoicePlayback, startVoiceRecording and
     * onCleared drive it.
     */
    val voicePlayback: StateFlow<VoicePlaybackState> = voicePlayer.state

    /**
     * Set to true only after a history load succeeds. Together with currentChatToken it lets
     * loadChat skip a repeat call for the same chat.
     */
    @Volatile private var chatLoaded = false

    /**
     * Both poll jobs are kept so that each restart and onCleared can cancel the running loop, and
     * only one of each stays alive.
     */
    private var pollListJob: Job? = null
    private var pollChatJob: Job? = null
    /**
     * Empty when no chat is open. The handlers match an event's from or to against it to decide
     * whether the event belongs on screen.
     */
    @Volatile internal var currentChatToken: String = ""

    /**
     * Epoch milliseconds of the last typing notice. It starts at 0, so the first sendTyping call
     * always goes out.
     */
    private var lastTypingSent = 0L
    private var typingJob: Job? = null

    /**
     * These three fields keep the arguments of the last sendAttachments run, so that
     * retryFailedUploads resends only the failed items with the same caption and whisper flag.
     */
    private var failedWhisper = false
    private var failedUploads: List<PendingUpload> = emptyList()
    private var failedCaption: String = ""

    // Timestamps of messages already processed, used to skip WS duplicates
    // Лёгкая дедупликация в UI по значению "ts" сообщений.
    private val seenMessageTs = mutableSetOf<Long>()

    // Search job, cancelled for debounce
    private var searchJob: Job? = null
    /**
     * Cancelled when another chat is opened, so that a slow load for the previous chat cannot
     * overwrite the new chat's state.
     */
    private var loadChatJob: Job? = null

    private fun connectWs() {
        viewModelScope.launch {
            // Wait for the token: up to 32 reads, 250 ms apart
            var token: String? = null
            var attempt = 0
            while (attempt < 32) {
                token = prefs.token.firstOrNull()
                if (!token.isNullOrBlank()) break
                delay(250)
                attempt++
            }
            // If no token appears after the 32 attempts, no connection is made and myToken is left
            // unchanged.
            if (token.isNullOrBlank()) return@launch
            // The cached sid is used first, then the stored flow, then an empty string.
            val sid = prefs.cachedSid ?: prefs.sid.firstOrNull() ?: ""
            Log.d("ChatVM", "connectWs")
            _listState.value = _listState.value.copy(myToken = token)
            // A connect that is already in progress or finished on this client is not started
            // again.
            if (!wsClient.isConnected && !wsClient.isConnecting) {
                wsClient.connect(token, sid)
            }
        }
    }

    private fun observeWsEvents() {
        viewModelScope.launch {
            // Runs for the whole life of viewModelScope. Events are handed to the collector one at
            // a time, in the order they arrive.
            wsClient.events.collect(ChatEventCollector(this@ChatViewModel))
        }
    }

    // ─── WS handlers ─────────────────────────────────────────────────────────

    fun handleChatMessage(msg: WsMessage) {
        // There are two paths. A message outside the open chat updates the session list and may
        // raise a notification; a message inside the open chat is merged into the message list.
        val chatWith = currentChatToken
        val msgFrom = msg.from ?: ""
        val msgTo = msg.to ?: ""
        val myToken = _listState.value.myToken

        // The message involves neither side of the open chat, so only the list and the
        // notification are affected.
        if (msgFrom != chatWith && msgTo != chatWith) {
            // A message without a sender or recipient is dropped. So is one sent from this account
            // to another chat: it raises no notification and changes no preview.
            if (msgFrom.isEmpty() || msgTo.isEmpty()) return
            if (msgFrom == myToken) return
            val partnerToken = msgFrom
            // A message without a ts is stamped with the local time.
            val msgTs = msg.ts ?: System.currentTimeMillis()
            val partnerSession = _listState.value.sessions.find { it.token == partnerToken }
            // A partner not in the list yet has no names here, so the token's first 8 characters stand in.
            val notifTitle = displayNameFor(partnerToken, partnerSession?.nickname, partnerSession?.fio, partnerSession?.pairNick).takeIf { partnerSession != null || partnerToken == "admin" } ?: partnerToken.take(8)
            // A whisper or a still-sealed capsule shows a placeholder instead of its text. For
            // example, sealedUntil = now + 60000 gives the capsule placeholder, while sealedUntil
            // = 0 shows the text, or the default if the text is null.
            val notifBody = if (msg.whisper == true) "Шёпот…" else if ((msg.sealedUntil ?: 0L) > System.currentTimeMillis()) "Капсула…" else msg.text ?: "Новое сообщение"
            // The chat list's own view model gets the messages of the chat on screen too: those raise none.
            if (partnerToken != openChat) NotificationHelper.showNotification(context, notifTitle, notifBody, partnerToken)
            val exists = _listState.value.sessions.any { it.token == partnerToken }
            // A partner missing from the list is fetched from the server instead of getting a
            // locally built session. The method returns before any unread counting.
            if (!exists) {
                viewModelScope.launch { loadSessions() }
                return
            }
            // Only the partner's session changes. Its last message is rebuilt with the same
            // hidden-text rules as the notification, and its unread count goes up by one.
            val updated = _listState.value.sessions.map { s ->
                if (s.token == partnerToken) {
                    val sealedActive = (msg.sealedUntil ?: 0L) > System.currentTimeMillis()
                    val lastText = if (msg.whisper == true) "Шёпот…" else if (sealedActive) "Капсула…" else (msg.text ?: "")
                    s.copy(
                        last = ChatMessage(from = msgFrom, to = msgTo, text = lastText, ts = msgTs, status = "sent", whisper = msg.whisper ?: false, sealedUntil = msg.sealedUntil ?: 0L, sealed = sealedActive, capsule = msg.capsule ?: false),
                        unread = if (chatWith != partnerToken) s.unread + 1 else s.unread
                    )
                } else s
            }
            _listState.value = _listState.value.copy(sessions = updated)
            return
        }

        // If reading the file object fails, the file becomes null and the message is still kept.
        // replyToText is found only when the quoted message is already in the loaded list.
        val chatMsg = ChatMessage(
            from = msgFrom, to = msgTo, text = msg.text ?: "",
            ts = msg.ts ?: System.currentTimeMillis(),
            status = msg.status ?: "sent", file = msg.file?.let { f ->
                try { FileInfo(url = f.get("url")?.asString ?: "", name = f.get("name")?.asString ?: "", size = f.get("size")?.asLong ?: 0L, type = f.get("type")?.asString ?: "") } catch (_: Exception) { null }
            }, replyTo = msg.replyTo, replyToText = msg.replyTo?.let { rt ->
                _chatState.value.messages.find { it.ts == rt }?.text
            }, deleted = msg.deleted ?: false, whisper = msg.whisper ?: false, edited = msg.edited ?: false,
            forwardedFrom = msg.forwardedFrom, sealedUntil = msg.sealedUntil ?: 0L,
            sealed = (msg.sealedUntil ?: 0L) > System.currentTimeMillis(), capsule = msg.capsule ?: false,
            reactions = msg.reactions,
            kind = msg.kind
        )

        val msgKey = chatMsg.ts
        // add returns false when this ts was already seen, whether from history, a poll or a local
        // send.
        val isNew = seenMessageTs.add(msgKey)
        val existingIdx = _chatState.value.messages.indexOfFirst { it.ts == chatMsg.ts }
        // A message is appended only if its ts is both unseen and absent from the list; otherwise
        // it replaces the entry with the same ts. For example, if a poll already merged ts=100,
        // the socket copy replaces it in place and the count stays the same.
        if (isNew && existingIdx < 0) {
            _chatState.value = _chatState.value.copy(messages = _chatState.value.messages + chatMsg, messageCount = _chatState.value.messageCount + 1)
        } else {
            _chatState.value = _chatState.value.copy(messages = _chatState.value.messages.map { if (it.ts == chatMsg.ts) chatMsg else it })
        }
        
        // Save to repository cache
        viewModelScope.launch {
            chatRepository.saveIncomingMessage(msg)
            // For a message sent from this account the partner is the recipient; otherwise the
            // partner is the sender.
            val pToken = if (msgFrom == myToken) msgTo else msgFrom
            chatRepository.markRead(pToken)
        }
    }

    fun handleTyping(from: String) {
        // Typing from anyone other than the open chat's peer is ignored.
        if (from != currentChatToken) return
        typingJob?.cancel()
        _chatState.value = _chatState.value.copy(typing = true)
        // Each event restarts the 3-second timer, so the indicator stays on while events keep
        // arriving less than 3 seconds apart.
        typingJob = viewModelScope.launch { delay(3000); _chatState.value = _chatState.value.copy(typing = false) }
    }

    fun handleMsgDeleted(ts: Long, from: String, to: String) {
        if (from != currentChatToken && to != currentChatToken) return
        // A deleted message is blanked instead of removed, so the list length and messageCount
        // stay the same.
        val updated = _chatState.value.messages.map { m -> if (m.ts == ts) m.copy(deleted = true, text = "", file = null) else m }
        _chatState.value = _chatState.value.copy(messages = updated)
        
        // Update repository cache
        viewModelScope.launch {
            chatRepository.deleteMessageFromCache(ts, currentChatToken)
        }
    }

    internal fun handleReaction(ts: Long, reactions: Map<String, List<String>>) {
        val cur = _chatState.value
        // The event's map replaces the whole reaction map of the message with that ts, but only
        // for a message of the open chat.
        val msgs = cur.messages.map { m ->
            if (m.ts == ts && (m.from == currentChatToken || m.to == currentChatToken))
                m.copy(reactions = reactions) else m
        }
        _chatState.value = _chatState.value.copy(messages = msgs)
        // Сохраняем реакции через репозиторий, если сообщение есть в текущем чате.
        val tk = currentChatToken
        // The reactions are persisted only when a chat is open and a message with this ts is in
        // the list.
        if (tk.isNotEmpty() && msgs.any { it.ts == ts }) {
            viewModelScope.launch { chatRepository.updateMessageReactions(tk, ts, reactions) }
        }
    }

    // ====== СТАТУС СООБЩЕНИЯ ======
    // Обновляем статус в in-memory списке и сохраняем его через репозиторий.
    internal fun handleStatus(ts: Long, status: String) {
        val cur = _chatState.value
        // The status is applied only to a message of the open chat. The repository update runs
        // even when no message matched.
        val msgs = cur.messages.map { m ->
            if (m.ts == ts && (m.from == currentChatToken || m.to == currentChatToken))
                m.copy(status = status) else m
        }
        _chatState.value = _chatState.value.copy(messages = msgs)
        viewModelScope.launch {
            chatRepository.updateMessageStatus(ts, currentChatToken, status)
        }
    }

    // ====== ИЗМЕНЕНИЕ СООБЩЕНИЯ ======
    internal fun handleMsgEdited(ts: Long, newText: String) {
        val cur = _chatState.value
        // Besides the new text, the edited flag is set, the same as for a local edit.
        val msgs = cur.messages.map { m ->
            if (m.ts == ts && (m.from == currentChatToken || m.to == currentChatToken))
                m.copy(text = newText, edited = true) else m
        }
        _chatState.value = _chatState.value.copy(messages = msgs)
        // Сохраняем новый текст локально.
        viewModelScope.launch {
            chatRepository.updateMessageTextLocal(currentChatToken, ts, newText)
        }
    }

    fun editMessage(token: String, ts: Long, text: String) {
        // The text is trimmed and cut to 4000 characters. For example, "  hi  " becomes "hi", and
        // text of only spaces is ignored.
        val trimmed = text.trim().take(4000)
        if (trimmed.isEmpty()) return
        // Оптимистично показываем правку, затем отправляем её в репозиторий;
        // в любом случае после этого перезагружаем сессии.
        val cur = _chatState.value
        // editingTs is cleared at once, so edit mode closes before the server answers.
        _chatState.value = cur.copy(
            messages = cur.messages.map { m ->
                if (m.ts == ts) m.copy(text = trimmed, edited = true) else m
            },
            editingTs = null
        )
        viewModelScope.launch {
            val r = chatRepository.editMessage(token, ts, trimmed)
            // A failure only sets an error. The list reload runs either way.
            r.onFailure {
                _chatState.value = _chatState.value.copy(
                    error = "Не получилось изменить")
            }
            // Подтягиваем актуальное состояние.
            loadSessions()
        }
    }

    fun setEditing(ts: Long?) {
        // Passing null ends edit mode.
        _chatState.value = _chatState.value.copy(editingTs = ts)
    }

    // ====== ПЕРЕСЛАТЬ СООБЩЕНИЕ В ЛЮБОЙ ЧАТ ======
    fun forwardMessage(toToken: String, msg: ChatMessage, authorName: String) {
        // Whispers, deleted messages and messages of kind "missed" cannot be forwarded.
        if (msg.whisper || msg.deleted || msg.kind == "missed") return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            val r = chatRepository.sendMessage(
                token = toToken, text = msg.text, file = msg.file,
                forwardedFrom = authorName.takeIf { it.isNotBlank() })
            // The sent copy is added to the screen only when the target chat is the one open.
            r.fold(
                onSuccess = { sent ->
                    if (toToken == currentChatToken) addLocalMessage(sent)
                    _chatState.value = _chatState.value.copy(isSending = false)
                },
                onFailure = { e ->
                    _chatState.value = _chatState.value.copy(isSending = false,
                        error = e.userMessage())
                }
            )
        }
    }

    // ====== ПОИСК ПО ИСТОРИИ ======

    fun searchInChat(q: String) {
        // Every call cancels the pending search. A query shorter than 2 characters clears the
        // results instead of searching.
        searchJob?.cancel()
        if (q.length < 2) {
            _chatState.value = _chatState.value.copy(searchQuery = "", searchHits = emptyList(), searchPos = 0)
            return
        }
        // Дебаунс: ищем только когда пользователь перестал печатать.
        searchJob = viewModelScope.launch {
            // The search waits 300 ms, then stores only the ts of each hit and starts at the first
            // hit.
            delay(300)
            val hits = chatRepository.searchMessages(currentChatToken, q).map { it.ts }
            _chatState.value = _chatState.value.copy(
                searchQuery = q, searchHits = hits, searchPos = 0)
        }
    }

    fun moveSearch(step: Int) {
        val h = _chatState.value.searchHits
        if (h.isEmpty()) return
        val n = h.size
        // The position wraps in both directions, and the added n offsets the negative remainder
        // Kotlin gives. For example, with n=5: position 0 and step -1 give (-1 % 5 + 5) % 5 = 4,
        // and position 4 and step +1 give 0.
        val np = ((_chatState.value.searchPos + step) % n + n) % n
        _chatState.value = _chatState.value.copy(searchPos = np)
    }

    fun clearSearch() {
        searchJob?.cancel()
        _chatState.value = _chatState.value.copy(searchQuery = "", searchHits = emptyList(), searchPos = 0)
    }

    // Кому отправлено исходящее предложение пары — хранится только локально.
    // Сам список запросов / состояние пары — с сервера.
    private var outgoingPairTo: String? = null

    fun reloadPairState() {
        val peer = currentChatToken
        // There is no pair state with no chat open or in the support chat.
        if (peer.isEmpty() || peer == "admin") return
        viewModelScope.launch {
            try {
                // A failed call becomes an empty list or null, which reads as "no request" and
                // "not paired". The peer is captured before launching.
                val reqs = profileRepository.pairRequests().getOrNull() ?: emptyList()
                val pair = profileRepository.pairMe().getOrNull()
                val hasRequest = reqs.any { it.from == peer }
                val paired = pair?.with == peer
                _chatState.value = _chatState.value.copy(
                    hasIncomingRequest = hasRequest,
                    hasOutgoingRequest = outgoingPairTo == peer && !hasRequest && !paired,
                    isPaired = paired,
                )
            } catch (_: Exception) {}
        }
    }

    fun proposePair(token: String) {
        // An empty token or the support token is rejected.
        if (token.isEmpty() || token == "admin") return
        viewModelScope.launch {
            // The proposed token is remembered only in memory, and reloadPairState reads it back.
            profileRepository.pairPropose(token).fold(
                onSuccess = {
                    outgoingPairTo = token
                    _chatState.value = _chatState.value.copy(hasOutgoingRequest = true)
                },
                onFailure = { err -> _chatState.value = _chatState.value.copy(requestError = pairChatError(err)) },
            )
        }
    }

    fun respondPair(token: String, accept: Boolean) {
        viewModelScope.launch {
            // accept chooses between accepting and declining the request. A success clears the
            // incoming flag at once, then reloads the pair state and the sessions.
            profileRepository.pairRespond(token, accept).fold(
                onSuccess = {
                    _chatState.value = _chatState.value.copy(hasIncomingRequest = false)
                    // Пара появилась / запрос удалён — обновить и список запросов, и список чатов.
                    reloadPairState()
                    loadSessions()
                },
                onFailure = { err -> _chatState.value = _chatState.value.copy(requestError = pairChatError(err)) },
            )
        }
    }

    /**
     * The exception message is matched by substring in the listed order, and the first match wins.
     * A null message or no match gives the generic text.
     */
    private fun pairChatError(e: Throwable): String {
        val m = e.message ?: ""
        return when {
            m.contains("already-paired") -> "У кого-то уже есть пара"
            m.contains("peer-paired") -> "У человека уже есть пара"
            m.contains("blocked") -> "Сначала разблокируйте друг друга"
            m.contains("duplicate") -> "Предложение уже отправлено"
            m.contains("insufficient") -> "Не хватает грехов (нужно 500)"
            m.contains("not-paired") -> "Пары нет"
            else -> "Не получилось"
        }
    }

    /** Сохранить заметку: сразу показываем её локально, затем сохраняем на сервере. */
    fun saveNote(token: String, text: String) {
        // The note is trimmed, cut to 500 characters and shown at once with this account as its
        // author.
        val clean = text.trim().take(500)
        _chatState.value = _chatState.value.copy(noteText = clean, noteBy = _listState.value.myToken)
        viewModelScope.launch {
            // The server's text and author replace the optimistic local values; a failed save
            // keeps the local text on screen and says it was not saved.
            chatRepository.setNote(token, clean)
                .onSuccess { n -> _chatState.value = _chatState.value.copy(noteText = n.text, noteBy = n.by) }
                .onFailure { _chatState.value = _chatState.value.copy(error = "Не удалось сохранить заметку") }
        }
    }

    // ── Шёпот ─────────────────────────────────────────────────────────────────

    /** Помечаем сообщение текущего чата как шёпот в ленте и сохраняем отметку локально. */
    internal fun handleWhisper(ts: Long, whisper: Boolean) {
        // Only setting the whisper flag is handled; an event with whisper=false changes nothing.
        if (!whisper) return
        _chatState.value = _chatState.value.copy(messages = _chatState.value.messages.map { m ->
            if (m.ts == ts && (m.from == currentChatToken || m.to == currentChatToken)) m.copy(whisper = true) else m
        })
        viewModelScope.launch {
            chatRepository.setWhisperLocal(currentChatToken, ts)
            // The list is reloaded so that the session preview picks up the whisper.
            loadSessions()
        }
    }

    fun makeWhisper(token: String, ts: Long) {
        val msgs = _chatState.value.messages
        // The message and the list preview are both updated before the server call. The preview
        // changes only when that session's last message is this ts.
        _chatState.value = _chatState.value.copy(
            messages = msgs.map { if (it.ts == ts) it.copy(whisper = true) else it }
        )
        _listState.value = _listState.value.copy(
            sessions = _listState.value.sessions.map { sess ->
                if (sess.token != token) sess
                else if (sess.last?.ts == ts) sess.copy(last = sess.last?.copy(whisper = true, text = "Шёпот…")) else sess
            }
        )
        viewModelScope.launch {
            chatRepository.setWhisper(token, ts)
            loadSessions()
        }
    }

    fun revealWhisper(token: String) {
        viewModelScope.launch {
            // Only marks the chat read on the server; no local state changes here.
            chatRepository.markRead(token)
        }
    }

    // ── Pin ──────────────────────────────────────────────────────────────────

    internal fun handlePinMsg(ts: Long) {
        // The ts from the event becomes the pinned message. The session pin is synced, then the
        // list is reloaded.
        _chatState.value = _chatState.value.copy(pinnedTs = ts)
        viewModelScope.launch {
            chatRepository.syncSessionPin(currentChatToken, ts)
            loadSessions()
        }
    }

    fun pinChatMessage(token: String, ts: Long) {
        // The pin is shown before the server answers. On failure pinnedTs becomes 0L, the same
        // value unpinChatMessage uses for no pin.
        _chatState.value = _chatState.value.copy(pinnedTs = ts)
        viewModelScope.launch {
            chatRepository.pinMessage(token, ts)
                .onFailure {
                    _chatState.value = _chatState.value.copy(pinnedTs = 0L, error = "Не получилось закрепить")
                }
        }
    }

    fun unpinChatMessage(token: String) {
        // The previous pin is kept so that a failed unpin can put it back.
        val prev = _chatState.value.pinnedTs
        _chatState.value = _chatState.value.copy(pinnedTs = 0L)
        viewModelScope.launch {
            chatRepository.unpinMessage(token)
                .onFailure {
                    _chatState.value = _chatState.value.copy(pinnedTs = prev, error = "Не получилось открепить")
                }
        }
    }

    // ── List ─────────────────────────────────────────────────────────────────

    fun clearListError() {
        _listState.value = _listState.value.copy(error = null)
    }

    fun loadSessions() {
        viewModelScope.launch {
            val token = prefs.token.firstOrNull() ?: ""
            // The spinner shows only when the list is empty, so refreshing a filled list does not
            // blank it. A failure keeps the old sessions and sets the error.
            _listState.value = _listState.value.copy(
                isLoading = _listState.value.sessions.isEmpty(),
                myToken = token,
            )
            chatRepository.getSessions()
                .onSuccess { sessions ->
                    android.util.Log.d("ChatVM", "loadSessions OK: ${sessions.size} sessions")
                    _listState.value = _listState.value.copy(isLoading = false, sessions = sessions)
                }
                .onFailure { e ->
                    android.util.Log.e("ChatVM", "loadSessions FAILED: ${e.message}", e)
                    _listState.value = _listState.value.copy(isLoading = false, error = e.userMessage())
                }
        }
        // Each call replaces the poll, so one list poll runs at a time and its one-second timer
        // starts again.
        pollListJob?.cancel()
        // Poll the session list once a second
        pollListJob = viewModelScope.launch {
            while (true) {
                kotlinx.coroutines.delay(1000)
                try {
                    // A poll never touches isLoading or error. Failed results and thrown
                    // exceptions are both skipped until the next tick.
                    chatRepository.getSessions()
                        .onSuccess { sessions ->
                            _listState.value = _listState.value.copy(sessions = sessions)
                        }
                } catch (_: Exception) {}
            }
        }
    }

    // Loading a chat by its token, then polling its history in the background
    // and refreshing the peer's profile.
    fun loadChat(token: String) {
        // Тот же чат уже загружен — повторно не грузим.
        if (token == currentChatToken && chatLoaded) {
            return
        }
        // Both tokens are set before anything is launched, so socket events that arrive during the
        // load are already matched against the new chat, and notifications skip it.
        currentChatToken = token
        openChat = token
        // Timestamps from the previous chat must not block this chat's messages. The set is
        // refilled from the loaded history.
        seenMessageTs.clear()
        // Note editing and any block dialog from the previous chat are closed.
        _chatState.value = _chatState.value.copy(
            isEditingNote = false,
            isSavingNote = false,
            blockDialog = null,
        )
        // Отменяем предыдущую загрузку и поллинг.
        loadChatJob?.cancel()
        pollChatJob?.cancel()
        // The pin and the note are fetched first because the state replacement below needs them.
        loadChatJob = viewModelScope.launch {
            val currentSession = _listState.value.sessions.find { it.token == token }
            val pinnedTs = chatRepository.getPinMessage(token)
            val myNote = chatRepository.getNote(token)
            // Replaces the whole state, so fields not listed here fall back to ChatState defaults,
            // while the previous messages and count stay visible until the history arrives. The pair
            // state is reloaded after this, so the reset cannot wipe its result.
            _chatState.value = ChatState(
                isLoading = true,
                messages = _chatState.value.messages,
                pairNickname = displayNameFor(token, currentSession?.nickname, currentSession?.fio, currentSession?.pairNick),
                pairHasAvatar = currentSession?.hasAvatar == true,
                messageCount = _chatState.value.messageCount,
                pinnedTs = pinnedTs,
                noteText = myNote.text,
                noteBy = myNote.by,
            )
            // This launches its own coroutine. It does not wait, and the history load continues at
            // once.
            reloadPairState()
            val myToken = prefs.token.firstOrNull() ?: ""
            _listState.value = _listState.value.copy(myToken = myToken)

            try {
                // A failed markRead is only logged and does not stop the load.
                chatRepository.markRead(token)
            } catch (e: Exception) {
                android.util.Log.e("ChatVM", "markRead failed: ${e.message}")
            }

            val messagesResult = chatRepository.getHistory(token)

            // On success the history replaces the message list and chatLoaded becomes true. On
            // failure chatLoaded stays false, so the next loadChat for the same token tries again.
            messagesResult.fold(
                onSuccess = { messages ->
                    android.util.Log.d("ChatVM", "loadChat OK: ${messages.size} messages")
                    seenMessageTs.addAll(messages.map { it.ts })
                    _chatState.value = _chatState.value.copy(
                        isLoading = false,
                        messages = messages,
                        messagesError = null,
                        messageCount = messages.size,
                    )
                    chatLoaded = true
                },
                onFailure = { error ->
                    android.util.Log.e("ChatVM", "loadChat FAILED: ${error.message}", error)
                    _chatState.value = _chatState.value.copy(isLoading = false, messagesError = error.userMessage())
                },
            )

            // The profile replaces the name taken from the list session and sets the block flags
            // that guardBlocked checks. If this fails, the values set above stay.
            profileRepository.getUserProfile(token).onSuccess { profile ->
                _chatState.value = _chatState.value.copy(
                    pairNickname = displayNameFor(token, profile.nickname, profile.fio, profile.pairNick),
                    pairHasAvatar = profile.hasAvatar,
                    peerBlocked = profile.isBlocked,
                    peerBlockedBy = profile.blockedBy,
                )
            }
        }

        pollChatJob?.cancel()
        // The poll reads currentChatToken on every tick instead of a captured token, so it follows
        // whichever chat is open.
        pollChatJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                if (currentChatToken.isEmpty()) continue
                try {
                    val messagesResult = chatRepository.getHistory(currentChatToken)
                    messagesResult.onSuccess { fresh ->
                        val currentMessages = _chatState.value.messages
                        // Known messages are replaced by their fresh versions, unknown ones are appended.
                        val freshByTs = fresh.associateBy { it.ts }
                        // Messages the server does not return are kept. For example, current [1,2]
                        // and fresh [2',3] give [1,2',3].
                        val newMessages = currentMessages.mapNotNull { msg ->
                            freshByTs[msg.ts] ?: msg
                        } + fresh.filter { msg -> currentMessages.none { it.ts == msg.ts } }
                        val deduped = newMessages.distinctBy { it.ts }.sortedBy { it.ts }
                        // The state is written only when the merged list differs, so identical
                        // polls emit nothing.
                        if (deduped.size != currentMessages.size || deduped != currentMessages) {
                            seenMessageTs.addAll(deduped.map { it.ts })
                            _chatState.value = _chatState.value.copy(
                                messages = deduped,
                                messageCount = deduped.size,
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Поллинг failure — тихо
                }
            }
        }
    }

    // Отправка текстового сообщения.
    // При 403 (блок с любой стороны) — открываем диалог вместо показа ошибки.
    // При успехе — сбрасываем replyTo и добавляем сообщение в список.
    fun sendMessage(toToken: String, text: String, whisper: Boolean = false) {
        if (text.isBlank()) return
        // When either side has blocked, the dialog opens and the text is kept for
        // unblockAndResend.
        if (guardBlocked(toToken, "send")) {
            pendingSendText = text
            pendingSendWhisper = whisper
            return
        }
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            // The reply target is read when the coroutine runs, not when the method is called.
            val replyToTs = _chatState.value.replyTo?.ts
            chatRepository.sendMessage(
                token = toToken,
                text = text,
                replyTo = replyToTs,
                whisper = whisper
            ).onSuccess { msg ->
                Log.d("ChatVM", "sendMessage OK ts=${msg.ts}")
                _chatState.value = _chatState.value.copy(isSending = false, replyTo = null)
                // Добавляем своё исходящее в локальное состояние сразу
                addLocalMessage(msg)
            }.onFailure { e ->
                Log.e("ChatVM", "sendMessage FAILED: ${e.message}", e)
                // A 403 that carries a block direction opens the same dialog and keeps the text.
                // Any other failure shows a message.
                val dir = blockedDirectionOf(e)
                if (dir != null) {
                    pendingSendText = text
                    pendingSendWhisper = whisper
                    _chatState.value = _chatState.value.copy(isSending = false, blockDialog = BlockDialogInfo(dir, "send"))
                } else {
                    _chatState.value = _chatState.value.copy(isSending = false, error = e.userMessage())
                }
            }
        }
    }

    // Строка ожидающего отправки сообщения (если отправка была прервана блоком)
    private var pendingSendText: String = ""
    private var pendingSendWhisper: Boolean = false

    // Возвращает true если диалог открыт (отправка отложена до разблокировки)
    private fun guardBlocked(toToken: String, action: String): Boolean {
        val s = _chatState.value
        // peerBlocked is checked first, so when both flags are set the dialog shows "mine". The
        // method returns true whenever it opened the dialog.
        return when {
            s.peerBlocked   -> { _chatState.value = s.copy(blockDialog = BlockDialogInfo("mine", action)); true }
            s.peerBlockedBy -> { _chatState.value = s.copy(blockDialog = BlockDialogInfo("theirs", action)); true }
            else -> false
        }
    }

    fun setBlockDialog(direction: String, action: String) {
        // Opens the dialog without storing any pending text.
        _chatState.value = _chatState.value.copy(blockDialog = BlockDialogInfo(direction, action))
    }

    fun dismissBlockDialog() {
        _chatState.value = _chatState.value.copy(blockDialog = null)
        // Closing the dialog discards the message that was held back.
        pendingSendText = ""
        pendingSendWhisper = false
    }

    /** Разблокировать — только убрать блок, остаться в чате. Используется из диалога блокировки. */
    fun unblockPeerAndKeep(token: String, onDone: (() -> Unit)? = null) {
        // Does nothing without an open dialog. After the unblock call returns, both block flags
        // and the dialog are cleared. onDone runs only for the "mine" direction.
        val dialog = _chatState.value.blockDialog ?: return
        viewModelScope.launch {
            profileRepository.unblockUser(token)
            _chatState.value = _chatState.value.copy(blockDialog = null,
                peerBlocked = false, peerBlockedBy = false)
            if (dialog.direction == "mine") onDone?.invoke()
        }
    }

    /** Разблокировать и сразу отправить текст который вызвал блокировку. */
    fun unblockAndResend(token: String) {
        // Does nothing without an open dialog. The pending text is taken and cleared before
        // resending, so a second call cannot send it twice.
        val dialog = _chatState.value.blockDialog ?: return
        viewModelScope.launch {
            profileRepository.unblockUser(token)
            _chatState.value = _chatState.value.copy(blockDialog = null,
                peerBlocked = false, peerBlockedBy = false)
            // Выходим мы из диалога или просто разблокировали — если это был direction=mine и есть
            // отложенное сообщение, отправляем его немедленно
            if (dialog.direction == "mine") {
                val text = pendingSendText
                val whisper = pendingSendWhisper
                pendingSendText = ""
                pendingSendWhisper = false
                if (text.isNotBlank()) sendMessage(token, text, whisper)
            }
        }
    }

    // Определяет причину 403 из JSON-тела ответа сервера.
    // Если direction == "mine" (я заблокировал) → return "mine"
    // Если direction == "theirs" (меня заблокировали) → return "theirs"
    // Если not HttpException или не 403 → return null
    // Если ошибка при парсинге JSON → return null
    // Если direction отсутствует в JSON → return null
    private fun blockedDirectionOf(e: Throwable): String? {
        // Only a 403 whose JSON body gives the direction "mine" or "theirs" counts as a block.
        if (e is HttpException && e.code() == 403) {
            val body = e.response()?.errorBody()?.string()
            if (body != null) {
                return try {
                    val dir = JSONObject(body).optString("direction")
                    if (dir == "mine" || dir == "theirs") dir else null
                } catch (_: Exception) { null }
            }
        }
        return null
    }

    fun sendAttachments(toToken: String, items: List<PendingUpload>, caption: String, whisper: Boolean) {
        // When the peer is blocked, the dialog opens and nothing is kept for resending.
        if (items.isEmpty() || guardBlocked(toToken, "send")) return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true, failedUploadCount = 0)
            // The retry state is reset at the start of each run.
            failedUploads = emptyList(); failedCaption = caption; failedWhisper = whisper
            val failed = mutableListOf<PendingUpload>()
            val replyTs = _chatState.value.replyTo?.ts
            // Items are sent one after another. Progress reads, for example, "2/3" while the
            // second of three is sent.
            items.forEachIndexed { i, att ->
                _chatState.value = _chatState.value.copy(uploadProgress = "${i + 1}/${items.size}")
                try {
                    // The whole file is read into memory. A missing stream or more than 25 × 1024
                    // × 1024 = 26,214,400 bytes marks the item as failed.
                    val bytes = context.contentResolver.openInputStream(att.uri)
                        ?.use { s -> s.readBytes() } ?: error("нет данных")
                    if (bytes.size > 25 * 1024 * 1024) error("больше 25 МБ")
                    val mime = att.mime ?: "application/octet-stream"
                    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                    // getOrThrow sends an upload failure into the catch below, which marks the
                    // item as failed.
                    val d = chatRepository.uploadFile("data:$mime;base64,$b64", att.name).getOrThrow()
                    // The caption is sent only with the first attachment
                    val cap = if (i == 0) caption else ""
                    // A send failure marks the item as failed without throwing, and the loop goes
                    // on to the next item.
                    chatRepository.sendMessage(toToken, cap, d, replyTs, whisper)
                        .onSuccess { addLocalMessage(it) }.onFailure { failed.add(att) }
                } catch (e: Exception) {
                    Log.e("ChatVM", "sendAttachments item $i FAILED: ${e.message}")
                    failed.add(att)
                }
            }
            // Kept for retryFailedUploads
            failedUploads = failed.toList()
            // replyTo is cleared even when some items failed. For example, with 1 of 3 failed, the
            // error reads "… 1 из 3". With no failures the error is cleared.
            _chatState.value = _chatState.value.copy(
                isSending = false, replyTo = null, uploadProgress = null,
                failedUploadCount = failed.size,
                error = if (failed.isNotEmpty()) "Не отправлено: ${failed.size} из ${items.size}" else null)
        }
    }

    fun retryFailedUploads(toToken: String) {
        if (failedUploads.isEmpty()) return
        // On retry the caption goes with the first of the failed items.
        sendAttachments(toToken, failedUploads, failedCaption, failedWhisper)
    }

    fun sendFile(toToken: String, fileData: String, fileName: String, caption: String = "", whisper: Boolean = false) {
        // The 25 MB limit is checked against the length of the encoded string, not the decoded
        // bytes.
        if (fileData.length > 25 * 1024 * 1024) {
            _chatState.value = _chatState.value.copy(error = "Файл слишком большой (макс. 25 МБ)")
            return
        }
        if (guardBlocked(toToken, "send")) return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            val replyTs = _chatState.value.replyTo?.ts
            // Upload and send failures show the raw exception message, and either one clears
            // isSending.
            chatRepository.uploadFile(fileData, fileName).onSuccess { file ->
                chatRepository.sendMessage(toToken, caption, file, replyTs, whisper = whisper).onSuccess { sent ->
                    Log.d("ChatVM", "sendFile OK, adding local")
                    _chatState.value = _chatState.value.copy(isSending = false, replyTo = null)
                    addLocalMessage(sent)
                }.onFailure { _chatState.value = _chatState.value.copy(isSending = false, error = it.message) }
            }.onFailure { _chatState.value = _chatState.value.copy(isSending = false, error = it.message) }
        }
    }

    fun sendVoiceMessage(toToken: String, path: String, name: String, whisper: Boolean) {
        if (guardBlocked(toToken, "send")) return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            try {
                val f = File(path)
                // A missing or empty recording is reported as a failed recording and is not
                // uploaded.
                if (!f.exists() || f.length() == 0L) {
                    _chatState.value = _chatState.value.copy(
                        isSending = false,
                        error = "Не удалось записать голосовое сообщение"
                    )
                    return@launch
                }
                // The recording is sent as an audio/mp4 data URL built from the whole file.
                val b64 = "data:audio/mp4;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                val replyTo = _chatState.value.replyTo?.ts
                // Each failure clears isSending and ends the coroutine before the message is
                // added.
                val fileInfo = chatRepository.uploadFile(b64, name).getOrElse { e ->
                    _chatState.value = _chatState.value.copy(isSending = false, error = e.message)
                    return@launch
                }
                val sentMsg = chatRepository.sendMessage(
                    token = toToken,
                    text = "",
                    file = fileInfo,
                    replyTo = replyTo,
                    whisper = whisper
                ).getOrElse { e ->
                    _chatState.value = _chatState.value.copy(isSending = false, error = e.message)
                    return@launch
                }
                _chatState.value = _chatState.value.copy(isSending = false, replyTo = null)
                addLocalMessage(sentMsg)
            } catch (e: Exception) {
                _chatState.value = _chatState.value.copy(isSending = false, error = e.message)
            }
        }
    }

    fun toggleVoicePlayback(url: String) {
        voicePlayer.toggle(url)
    }

    fun hasRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns false without the permission so that the caller can ask for it. Any playback is
     * stopped before recording starts.
     */
    fun startVoiceRecording(): Boolean {
        if (!hasRecordPermission()) return false
        voicePlayer.stop()
        voiceRecorder.start()
        return true
    }

    fun stopVoiceRecordingAndSend(toToken: String, whisper: Boolean = false) {
        val rec = voiceRecorder.stopAndGet()
        // A null recording is reported as too short, and nothing is sent.
        if (rec == null) {
            _chatState.value = _chatState.value.copy(error = "Слишком короткое голосовое сообщение")
            return
        }
        // Duration rounded up to whole seconds, at least one
        val sec = ((rec.durationMs + 999) / 1000).coerceAtLeast(1L)
        sendVoiceMessage(
            toToken = toToken,
            path = rec.path,
            name = "voice_${sec}s.m4a",
            whisper = whisper
        )
    }

    fun cancelVoiceRecording() {
        voiceRecorder.cancel()
    }

    private fun addLocalMessage(msg: ChatMessage) {
        // The message is appended only if its ts is unseen, and appending also clears any error.
        if (msg.ts !in seenMessageTs) {
            seenMessageTs.add(msg.ts)
            _chatState.value = _chatState.value.copy(
                messages = _chatState.value.messages + msg,
                error = null,
                messageCount = _chatState.value.messageCount + 1
            )
        }
        // The message is written to the cache even when it was already on screen.
        viewModelScope.launch {
            chatRepository.saveMessageToCache(msg)
        }
    }

    fun sendTyping(toToken: String) {
        val now = System.currentTimeMillis()
        // Send at most one typing notice every 2 seconds
        if (now - lastTypingSent < 2000) return
        lastTypingSent = now
        wsClient.sendTyping(toToken)
    }

    fun deleteMessage(token: String, ts: Long) {
        viewModelScope.launch {
            val result = chatRepository.deleteMessage(token, ts)
            // The message is blanked locally only after the server confirms, unlike the socket
            // path, which blanks at once.
            if (result.isSuccess) {
                val updated = _chatState.value.messages.map {
                    if (it.ts == ts) it.copy(text = "", file = null, deleted = true) else it
                }
                _chatState.value = _chatState.value.copy(messages = updated)
            } else {
                _chatState.value = _chatState.value.copy(error = "Не удалось удалить сообщение")
            }
        }
    }

    /**
     * Uses the same merge as the history poll, but writes on every success. It runs when a sealed
     * message is opened.
     */
    fun refreshHistory() {
        val token = currentChatToken
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                val result = chatRepository.getHistory(token)
                if (result.isSuccess) {
                    val serverMsgs = result.getOrThrow()
                    val currentMsgs = _chatState.value.messages
                    val serverByTs = serverMsgs.associateBy { it.ts }
                    val merged = currentMsgs.map { msg ->
                        serverByTs[msg.ts] ?: msg
                    }
                    val newMsgs = serverMsgs.filter { msg -> currentMsgs.none { it.ts == msg.ts } }
                    val combined = (merged + newMsgs).distinctBy { it.ts }.sortedBy { it.ts }
                    seenMessageTs.addAll(combined.map { it.ts })
                    _chatState.value = _chatState.value.copy(
                        messages = combined, messageCount = combined.size
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    fun sendCapsule(toToken: String, text: String, file: FileInfo?, openAt: Long, preview: Boolean = false) {
        // A capsule needs text or a file.
        if (text.isBlank() && file == null) return
        // openAt is in epoch milliseconds and must be in the future.
        if (openAt <= System.currentTimeMillis()) {
            _chatState.value = _chatState.value.copy(error = "Срок уже прошёл")
            return
        }
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            chatRepository.sendMessage(toToken, text, file, sealedUntil = openAt, sealedPreview = preview).onSuccess { msg ->
                _chatState.value = _chatState.value.copy(isSending = false)
                addLocalMessage(msg)
                loadSessions()
            }.onFailure {
                _chatState.value = _chatState.value.copy(error = it.userMessage(), isSending = false)
            }
        }
    }

    /** Капсула-фото: читает файл по uri, загружает его и отправляет капсулой с подписью. */
    fun sendCapsulePhoto(toToken: String, uri: Uri, name: String, caption: String, openAt: Long, preview: Boolean, onDone: () -> Unit) {
        // The MIME type comes from the content resolver. onDone runs only after a successful send.
        // Any exception, including a failed upload, shows the generic capsule error.
        viewModelScope.launch {
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("нет данных")
                if (bytes.size > 25L * 1024 * 1024) { _chatState.value = _chatState.value.copy(error = "Файл слишком большой (макс. 25 МБ)"); return@launch }
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                val dataUrl = "data:$mime;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                val f = chatRepository.uploadFile(dataUrl, name).getOrThrow()
                chatRepository.sendMessage(toToken, caption, f, sealedUntil = openAt, sealedPreview = preview).onSuccess { msg ->
                    addLocalMessage(msg); loadSessions(); onDone()
                }.onFailure { _chatState.value = _chatState.value.copy(error = it.userMessage()) }
            } catch (_: Exception) { _chatState.value = _chatState.value.copy(error = "Не получилось отправить капсулу") }
        }
    }

    /** Меняет текст и время раскрытия капсулы на сервере и в локальном списке сообщений. */
    fun editCapsule(token: String, ts: Long, text: String, openAt: Long) {
        viewModelScope.launch {
            try {
                // The local copy is updated whenever this call returns without throwing.
                chatRepository.editCapsule(token, ts, text, openAt)
                val updated = _chatState.value.messages.map { if (it.ts == ts) it.copy(sealedUntil = openAt, text = text) else it }
                _chatState.value = _chatState.value.copy(messages = updated)
            } catch (_: Exception) { _chatState.value = _chatState.value.copy(error = "Не получилось изменить") }
        }
    }

    /** Переключает реакцию текущего пользователя на сообщении локально и сохраняет итоговые реакции. */
    fun addReaction(token: String, ts: Long, emoji: String) {
        viewModelScope.launch {
            val serverReactions = chatRepository.addReaction(token, ts, emoji).getOrNull()
            val updated = _chatState.value.messages.map { m ->
                if (m.ts == ts) {
                    // Toggles this account's token under the emoji, and an emptied list removes
                    // the emoji key. For example, {e:[A]} becomes [A,B] when B taps, then [A] when
                    // B taps again.
                    val rx = (m.reactions ?: emptyMap()).toMutableMap()
                    val list = (rx[emoji]?.toMutableList() ?: mutableListOf())
                    if (list.contains(_listState.value.myToken)) list.remove(_listState.value.myToken) else list.add(_listState.value.myToken)
                    if (list.isEmpty()) rx.remove(emoji) else rx[emoji] = list
                    m.copy(reactions = rx)
                } else m
            }
            _chatState.value = _chatState.value.copy(messages = updated)
            // The server's map is stored if it returned one; otherwise the locally toggled map is
            // stored.
            chatRepository.updateMessageReactions(token, ts, serverReactions ?: updated.firstOrNull { it.ts == ts }?.reactions ?: emptyMap())
        }
    }

    fun setReply(message: ChatMessage) {
        _chatState.value = _chatState.value.copy(replyTo = message)
    }

    fun clearReply() {
        _chatState.value = _chatState.value.copy(replyTo = null)
    }

    fun clearError() {
        _chatState.value = _chatState.value.copy(error = null)
    }

    override fun onCleared() {
        super.onCleared()
        // openChat is cleared only while it still points to this view model's chat, so another
        // instance's open chat is left alone.
        if (openChat == currentChatToken) openChat = ""
        currentChatToken = ""
        chatLoaded = false
        seenMessageTs.clear()
        // Both polls are cancelled, and playback stops with the screen.
        pollChatJob?.cancel()
        pollListJob?.cancel()
        voicePlayer.stop()
    }

    companion object {
        /** The chat on screen, whichever view model shows it. */
        @Volatile internal var openChat = ""
    }

    init {
        // Both calls launch coroutines at construction, so the socket connects and events are
        // collected before any screen method runs.
        connectWs()
        observeWsEvents()
    }
}
