package ru.syvano.app.ui.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.FileInfo
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.ws.WsMessage
import ru.syvano.app.service.NotificationHelper

class ChatViewModel(
    private val chatRepository: ChatRepository,
    private val context: Context
) : ViewModel() {

    private var typingJob: Job? = null

    private val _listState = MutableStateFlow(ChatListState())
    private val _chatState = MutableStateFlow(ChatState())

    @Volatile
    private var currentChatToken: String? = null

    // ─── WS handlers ─────────────────────────────────────────────────────────

    // Timestamps of messages already appended to the open chat
    private val seenMessageTs = mutableSetOf<Long>()

    fun handleChatMessage(msg: WsMessage) {
        // The volatile token is read once so the whole handler uses the same open-chat value, even
        // if the user switches chats meanwhile.
        val chatWith = currentChatToken
        val msgFrom = msg.from ?: ""
        val msgTo = msg.to ?: ""
        val myToken = _listState.value.myToken

        // Messages where neither side is the open chat only update the session list and raise a
        // notification. They are never appended to the open chat.
        if (msgFrom != chatWith && msgTo != chatWith) {
            if (msgFrom.isEmpty() || msgTo.isEmpty()) return
            // Messages sent by this account return here, so no notification is shown for them.
            if (msgFrom == myToken) return
            val partnerToken = if (msgFrom == myToken) msgTo else msgFrom
            val msgTs = msg.ts ?: System.currentTimeMillis()
            val partnerSession = _listState.value.sessions.find { it.token == partnerToken }
            val notifTitle = displayNameFor(partnerToken, partnerSession?.nickname, partnerSession?.fio, partnerSession?.pairNick).ifEmpty { partnerToken.take(8) }
            // Whisper and still-sealed messages never show their text in the notification.
            val notifBody = if (msg.whisper == true) "Шёпот…" else if ((msg.sealedUntil ?: 0L) > System.currentTimeMillis()) "Капсула…" else msg.text ?: "Новое сообщение"
            NotificationHelper.showNotification(context, notifTitle, notifBody, partnerToken)
            val exists = _listState.value.sessions.any { it.token == partnerToken }
            // For an unknown partner the list is reloaded from the repository instead of patched
            // locally.
            if (!exists) {
                viewModelScope.launch { loadSessions() }
                return
            }
            val updated = _listState.value.sessions.map { s ->
                if (s.token == partnerToken) {
                    val sealedActive = (msg.sealedUntil ?: 0L) > System.currentTimeMillis()
                    val lastText = if (msg.whisper == true) "Шёпот…" else if (sealedActive) "Капсула…" else (msg.text ?: "")
                    s.copy(
                        lastMsg = ChatMessage(from = msgFrom, to = msgTo, text = lastText, ts = msgTs, status = "sent", isWhisper = msg.whisper ?: false, sealedUntil = msg.sealedUntil ?: 0L, isSealedActive = sealedActive, isCapsule = msg.capsule ?: false),
                        unread = if (chatWith != partnerToken) s.unread + 1 else s.unread
                    )
                } else s
            }
            _listState.value = _listState.value.copy(sessions = updated)
            return
        }

        val chatMsg = ChatMessage(
            from = msgFrom, to = msgTo, text = msg.text ?: "",
            ts = msg.ts ?: System.currentTimeMillis(),
            status = msg.status ?: "sent", file = msg.file?.let { f ->
                try { FileInfo(url = f.get("url")?.asString ?: "", name = f.get("name")?.asString ?: "", size = f.get("size")?.asLong ?: 0L, type = f.get("type")?.asString ?: "") } catch (_: Exception) { null }
            }, replyTo = msg.replyTo, replyText = msg.replyTo?.let { rt ->
                _chatState.value.messages.find { it.ts == rt }?.text
            } ?: msg.text?.take(80), isDeleted = msg.deleted ?: false, isWhisper = msg.whisper ?: false, isEdited = msg.edited ?: false,
            forwardedFrom = msg.forwardedFrom, sealedUntil = msg.sealedUntil ?: 0L,
            isSealedActive = (msg.sealedUntil ?: 0L) > System.currentTimeMillis(), isCapsule = msg.capsule ?: false,
            reactions = msg.reactions,
            kind = msg.kind
        )

        val msgKey = chatMsg.ts
        // Timestamp is the message identity. An unseen timestamp is appended, and a known one
        // replaces the stored message (edits, status changes).
        val isNew = seenMessageTs.add(msgKey)
        val existingIdx = _chatState.value.messages.indexOfFirst { it.ts == chatMsg.ts }
        if (isNew && existingIdx < 0) {
            _chatState.value = _chatState.value.copy(messages = _chatState.value.messages + chatMsg, messageCount = _chatState.value.messageCount + 1)
        } else {
            _chatState.value = _chatState.value.copy(messages = _chatState.value.messages.map { if (it.ts == chatMsg.ts) chatMsg else it })
        }
        
        // Save to repository cache
        viewModelScope.launch {
            chatRepository.saveIncomingMessage(msg)
            val pToken = if (msgFrom == myToken) msgTo else msgFrom
            // The open chat counts as read, so each delivered message marks the partner read.
            chatRepository.markRead(pToken)
        }
    }

    fun handleTyping(from: String) {
        if (from != currentChatToken) return
        // Each typing event restarts the timer, so the indicator clears 3 s after the last event.
        typingJob?.cancel()
        _chatState.value = _chatState.value.copy(typing = true)
        typingJob = viewModelScope.launch { delay(3000); _chatState.value = _chatState.value.copy(typing = false) }
    }

    fun handleMsgDeleted(ts: Long, from: String, to: String) {
        if (from != currentChatToken && to != currentChatToken) return
        // A deleted message keeps its place in the list with its text and file cleared.
        val updated = _chatState.value.messages.map { m -> if (m.ts == ts) m.copy(isDeleted = true, text = "", file = null) else m }
        _chatState.value = _chatState.value.copy(messages = updated)
        
        // Update repository cache
        viewModelScope.launch {
            chatRepository.deleteMessageFromCache(ts, currentChatToken)
        }
    }

}
