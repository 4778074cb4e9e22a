package ru.syvano.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository

class ChatViewModel(
    private val myToken: String,
    private val chatRepository: ChatRepository,
    private val isDarkTheme: Boolean,
) : ViewModel() {

    private val profileRepository = ProfileRepository()

    private val _listState = MutableStateFlow(ChatListState())
    private val _chatState = MutableStateFlow(ChatState(myToken = myToken))

    private var searchJob: Job? = null

    @Volatile private var currentChatToken: String = ""

    fun clearSearch() {
        searchJob?.cancel()
        _chatState.value = _chatState.value.copy(query = "", results = emptyList(), searchIndex = 0)
    }

    // Кому отправлено исходящее предложение пары — хранится только локально.
    // Сам список запросов / состояние пары — с сервера.
    private var outgoingPairTo: String? = null

    fun reloadPairState() {
        // The token is read once, so both checks compare against the same peer.
        val peer = currentChatToken
        // With no open chat (empty token) or the "admin" chat, the pair state is left unchanged.
        if (peer.isEmpty() || peer == "admin") return
        viewModelScope.launch {
            try {
                // A failed request is treated as an empty list, and a failed pairMe as not paired.
                val reqs = profileRepository.pairRequests().getOrNull() ?: emptyList()
                val pair = profileRepository.pairMe().getOrNull()
                val hasRequest = reqs.any { it.from == peer }
                val paired = pair?.with == peer
                // The outgoing flag only shows while the peer has sent no request and is not
                // paired with us. It relies on outgoingPairTo, which is kept in memory only, so it
                // is gone once the view model is recreated.
                _chatState.value = _chatState.value.copy(
                    hasIncomingRequest = hasRequest,
                    hasOutgoingRequest = outgoingPairTo == peer && !hasRequest && !paired,
                    isPaired = paired,
                )
            } catch (_: Exception) {}
        }
    }

    fun proposePair(token: String) {
        if (token.isEmpty() || token == "admin") return
        viewModelScope.launch {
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
     * Keys are matched by substring in this order, so the first listed key found decides the text.
     * A null message falls through to the generic text.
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
        // Trim first, then cap at 500 characters. For example, 600 characters with surrounding
        // spaces keep the first 500 after trimming.
        val clean = text.trim().take(500)
        _chatState.value = _chatState.value.copy(noteText = clean, noteBy = _listState.value.myToken)
        viewModelScope.launch {
            val n = chatRepository.setNote(token, clean)
            // The server's text and author replace the optimistic local values.
            _chatState.value = _chatState.value.copy(noteText = n.text, noteBy = n.by)
        }
    }

    // ── Шёпот ─────────────────────────────────────────────────────────────────

    /** Помечаем сообщение текущего чата как шёпот в ленте и сохраняем отметку локально. */
    private fun handleWhisper(ts: Long, whisper: Boolean) {
        // Whisper marks are only ever set here, never cleared.
        if (!whisper) return
        _chatState.value = _chatState.value.copy(messages = _chatState.value.messages.map { m ->
            if (m.ts == ts && (m.from == currentChatToken || m.to == currentChatToken)) m.copy(whispered = true) else m
        })
        viewModelScope.launch {
            chatRepository.setWhisperLocal(currentChatToken, ts)
            loadSessions()
        }
    }

}
