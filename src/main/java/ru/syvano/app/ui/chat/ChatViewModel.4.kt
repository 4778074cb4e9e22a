package ru.syvano.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.util.userMessage

class ChatViewModel : ViewModel() {
    private val chatRepository = ChatRepository()

    private val _chatState = MutableStateFlow(ChatState())

    /**
     * Volatile so that coroutines on other threads see the latest token.
     */
    @Volatile
    private var currentChatToken: String = ""

    private fun handleReaction(ts: Long, reactions: Map<String, List<String>>) {
        val cur = _chatState.value
        val msgs = cur.messages.map { m ->
            if (m.ts == ts && (m.from == currentChatToken || m.to == currentChatToken))
                m.copy(reactions = reactions) else m
        }
        _chatState.value = _chatState.value.copy(messages = msgs)
        // Сохраняем реакции через репозиторий, если сообщение есть в текущем чате.
        val tk = currentChatToken
        // Persist only with an open chat and only when a message with this ts is in the list.
        if (tk.isNotEmpty() && msgs.any { it.ts == ts }) {
            viewModelScope.launch { chatRepository.updateMessageReactions(tk, ts, reactions) }
        }
    }

    // ====== СТАТУС СООБЩЕНИЯ ======
    // Обновляем статус в in-memory списке и сохраняем его через репозиторий.
    private fun handleStatus(ts: Long, status: String) {
        val cur = _chatState.value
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
    private fun handleMsgEdited(ts: Long, newText: String) {
        val cur = _chatState.value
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
        // Text is trimmed and capped at 4000 characters; text that is blank after trimming is
        // ignored.
        val trimmed = text.trim().take(4000)
        if (trimmed.isEmpty()) return
        // Оптимистично показываем правку, затем отправляем её в репозиторий;
        // в любом случае после этого перезагружаем сессии.
        val cur = _chatState.value
        // Matches by ts alone and also closes edit mode.
        _chatState.value = cur.copy(
            messages = cur.messages.map { m ->
                if (m.ts == ts) m.copy(text = trimmed, edited = true) else m
            },
            editingTs = null
        )
        viewModelScope.launch {
            val r = chatRepository.editMessage(token, ts, trimmed)
            // Failure only sets an error; loadSessions runs in both cases.
            r.onFailure {
                _chatState.value = _chatState.value.copy(
                    errorMessage = "Не получилось изменить")
            }
            // Подтягиваем актуальное состояние.
            loadSessions()
        }
    }

    fun setEditing(ts: Long?) {
        _chatState.value = _chatState.value.copy(editingTs = ts)
    }

    // ====== ПЕРЕСЛАТЬ СООБЩЕНИЕ В ЛЮБОЙ ЧАТ ======
    fun forwardMessage(toToken: String, msg: ChatMessage, authorName: String) {
        // Whisper, deleted and missed messages are never forwarded.
        if (msg.whisper || msg.deleted || msg.kind == "missed") return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            val r = chatRepository.sendMessage(
                token = toToken, text = msg.text, file = msg.file,
                fwdAuthor = authorName.takeIf { it.isNotBlank() })
            r.fold(
                onSuccess = { sent ->
                    if (toToken == currentChatToken) addLocalMessage(sent)
                    _chatState.value = _chatState.value.copy(isSending = false)
                },
                onFailure = { e ->
                    _chatState.value = _chatState.value.copy(isSending = false,
                        errorMessage = e.userMessage())
                }
            )
        }
    }

    // ====== ПОИСК ПО ИСТОРИИ ======
    private var searchJob: Job? = null

    fun searchInChat(q: String) {
        // Cancel before the length check so that a short query also drops a pending search.
        searchJob?.cancel()
        if (q.length < 2) {
            _chatState.value = _chatState.value.copy(searchQuery = "", searchHits = emptyList(), searchPos = 0)
            return
        }
        // Дебаунс: ищем только когда пользователь перестал печатать.
        searchJob = viewModelScope.launch {
            // Cancelling during this delay discards the stale query, so only the last input within
            // 300 ms is searched.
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
        // Double modulo keeps the position in 0..n-1 for negative steps, e.g. pos 0, step -1, n 5:
        // (-1 % 5) is -1, plus 5 is 4, and 4 % 5 gives 4.
        val np = ((_chatState.value.searchPos + step) % n + n) % n
        _chatState.value = _chatState.value.copy(searchPos = np)
    }

}
