package ru.syvano.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.userMessage

// Loading a chat by its token, then polling its history in the background
// and refreshing the peer's profile.
// Members used here but declared elsewhere in the class:
// private fun displayNameFor(token: String, nickname: String?, fio: String?, pairNick: String?): String
// fun reloadPairState()
// fun sendMessage(toToken: String, text: String, whisper: Boolean = false)
class ChatViewModel(
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    private val prefs: PrefsManager,
) : ViewModel() {

    private val _listState = MutableStateFlow(ChatListState())
    private val _chatState = MutableStateFlow(ChatState())
    @Volatile
    private var currentChatToken: String = ""
    @Volatile
    private var chatLoaded: Boolean = false
    private var loadChatJob: Job? = null
    private var pollChatJob: Job? = null
    private val seenMessageTs = mutableSetOf<Long>()

    fun loadChat(token: String) {
        // Тот же чат уже загружен — повторно не грузим.
        if (token == currentChatToken && chatLoaded) {
            return
        }
        currentChatToken = token
        // Timestamps are kept per chat, so switching chats starts a fresh set.
        seenMessageTs.clear()
        _chatState.value = _chatState.value.copy(
            isEditingNote = false,
            isSavingNote = false,
            showBlockDialog = false,
        )
        reloadPairState()
        // Отменяем предыдущую загрузку и поллинг.
        loadChatJob?.cancel()
        pollChatJob?.cancel()
        loadChatJob = viewModelScope.launch {
            val currentSession = _listState.value.sessions.find { it.token == token }
            val isPinned = chatRepository.getPinMessage(token)
            val myNote = chatRepository.getNote(token)
            // Replaces the whole state, so fields not listed here fall back to ChatState defaults,
            // while the previous messages and count stay visible until the history arrives.
            _chatState.value = ChatState(
                isLoading = true,
                messages = _chatState.value.messages,
                pairNickname = displayNameFor(token, currentSession?.nickname, currentSession?.fio, currentSession?.pairNick),
                pairHasAvatar = currentSession?.hasAvatar == true,
                messageCount = _chatState.value.messageCount,
                isPinned = isPinned,
                myNote = myNote.text,
                myNoteBy = myNote.by,
            )
            // Falls back to an empty string when no token is stored.
            val currentUsername = prefs.token.firstOrNull() ?: ""
            _listState.value = _listState.value.copy(currentUsername = currentUsername)

            try {
                // A markRead failure is only logged and does not stop the history from loading.
                chatRepository.markRead(token)
            } catch (e: Exception) {
                android.util.Log.e("ChatVM", "markRead failed: ${e.message}")
            }

            val messagesResult = chatRepository.getHistory(token)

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

            // Runs after the history; on failure the name and avatar taken from the session list
            // stay.
            profileRepository.getUserProfile(token).onSuccess { profile ->
                _chatState.value = _chatState.value.copy(
                    pairNickname = displayNameFor(token, profile.nickname, profile.fio, profile.pairNick),
                    pairHasAvatar = profile.hasAvatar,
                    isBlocked = profile.isBlocked,
                    blockedBy = profile.blockedBy,
                )
            }
        }

        pollChatJob?.cancel()
        pollChatJob = viewModelScope.launch {
            // Runs until cancelled by the next loadChat or when viewModelScope ends; the first
            // poll comes one second after loading starts.
            while (true) {
                delay(1000)
                if (currentChatToken.isEmpty()) continue
                try {
                    // Reads currentChatToken on every tick rather than capturing the token passed
                    // to loadChat.
                    val messagesResult = chatRepository.getHistory(currentChatToken)
                    messagesResult.onSuccess { fresh ->
                        val currentMessages = _chatState.value.messages
                        // Known messages are replaced by their fresh versions, unknown ones are appended.
                        val freshByTs = fresh.associateBy { it.ts }
                        // Messages already shown are swapped for their fresh copies by ts, and new
                        // ones are appended; a message missing from the fresh history stays in the
                        // list.
                        val newMessages = currentMessages.mapNotNull { msg ->
                            freshByTs[msg.ts] ?: msg
                        } + fresh.filter { msg -> currentMessages.none { it.ts == msg.ts } }
                        // ts is the message identity, so two messages with equal ts collapse into
                        // the first one; the result is sorted oldest first.
                        val deduped = newMessages.distinctBy { it.ts }.sortedBy { it.ts }
                        // State is published only when the merged list differs, so collectors are
                        // not woken every second for nothing.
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
}
