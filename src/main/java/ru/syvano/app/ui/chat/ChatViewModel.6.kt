package ru.syvano.app.ui.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.userMessage

class ChatViewModel(
    private val chatRepository: ChatRepository,
    private val prefs: PrefsManager,
) : ViewModel() {

    private val _listState = MutableStateFlow(ChatListState())

    private val _chatState = MutableStateFlow(ChatState())

    @Volatile
    internal var currentChatToken: String? = null
    private var pollListJob: Job? = null

    fun makeWhisper(token: String, ts: Long) {
        val msgs = _chatState.value.messages
        // Mark the message locally before the server call. The list preview changes only when this
        // message is the session's last one.
        _chatState.value = _chatState.value.copy(
            messages = msgs.map { if (it.ts == ts) it.copy(isWhisper = true) else it }
        )
        _listState.value = _listState.value.copy(
            sessions = _listState.value.sessions.map { sess ->
                if (sess.token != token) sess
                else if (sess.last?.ts == ts) sess.copy(last = sess.last?.copy(isWhisper = true, text = "Шёпот…")) else sess
            }
        )
        viewModelScope.launch {
            chatRepository.setWhisper(token, ts)
            loadSessions()
        }
    }

    fun revealWhisper(token: String) {
        viewModelScope.launch {
            chatRepository.markRead(token)
        }
    }

    // ── Pin ──────────────────────────────────────────────────────────────────

    internal fun handlePinMsg(ts: Long) {
        _chatState.value = _chatState.value.copy(pinnedTs = ts)
        viewModelScope.launch {
            chatRepository.syncSessionPin(currentChatToken, ts)
            loadSessions()
        }
    }

    fun pinChatMessage(token: String, ts: Long) {
        _chatState.value = _chatState.value.copy(pinnedTs = ts)
        viewModelScope.launch {
            chatRepository.pinMessage(token, ts)
                .onFailure {
                    // On failure pinnedTs becomes 0, meaning no pin, not the previously pinned
                    // message.
                    _chatState.value = _chatState.value.copy(pinnedTs = 0L, error = "Не получилось закрепить")
                }
        }
    }

    fun unpinChatMessage(token: String) {
        // Captured before the optimistic clear so that a failed unpin can restore it.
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

    fun toggleDialogPin(token: String, pinned: Boolean) {
        viewModelScope.launch { chatRepository.toggleDialogPin(pinned, token) }
    }

    fun clearListError() {
        _listState.value = _listState.value.copy(error = null)
    }

    fun loadSessions() {
        viewModelScope.launch {
            val token = prefs.token.firstOrNull() ?: ""
            // The loading flag is set only while no sessions are shown yet; later reloads keep the
            // current list on screen.
            _listState.value = _listState.value.copy(
                loading = _listState.value.sessions.isEmpty(),
                searchQuery = token,
            )
            chatRepository.getSessions()
                .onSuccess { sessions ->
                    android.util.Log.d("ChatVM", "loadSessions OK: ${sessions.size} sessions")
                    _listState.value = _listState.value.copy(loading = false, sessions = sessions)
                }
                .onFailure { e ->
                    android.util.Log.e("ChatVM", "loadSessions FAILED: ${e.message}", e)
                    _listState.value = _listState.value.copy(loading = false, error = e.userMessage())
                }
        }
        // Cancel the old poller before starting a new one, so repeated loadSessions calls (also
        // made by makeWhisper and handlePinMsg) leave only one polling loop running.
        pollListJob?.cancel()
        // Poll the session list once a second
        pollListJob = viewModelScope.launch {
            while (true) {
                // The delay sits outside the try, so cancelling the job ends the loop here. Fetch
                // errors inside the try are dropped and polling carries on.
                kotlinx.coroutines.delay(1000)
                try {
                    chatRepository.getSessions()
                        .onSuccess { sessions ->
                            _listState.value = _listState.value.copy(sessions = sessions)
                        }
                } catch (_: Exception) {}
            }
        }
    }

}
