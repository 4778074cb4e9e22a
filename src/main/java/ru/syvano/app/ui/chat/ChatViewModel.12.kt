package ru.syvano.app.ui.chat

import android.net.Uri
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.util.VoicePlayer

class ChatViewModel : ViewModel() {

    data class PendingUpload(
        val uri: Uri,
        val mime: String?,
        val name: String
    )

    private val _chatState = MutableStateFlow(ChatState())

    /**
     * Volatile so a write on one thread, such as the reset in onCleared, is seen by others without
     * locking.
     */
    @Volatile
    private var currentChatToken = ""

    @Volatile
    private var chatLoaded = false

    private var pollChatJob: Job? = null

    private var pollListJob: Job? = null

    private val voicePlayer = VoicePlayer()

    // Лёгкая дедупликация в UI по значению "ts" сообщений.

    private val seenMessageTs: MutableSet<Long> = HashSet()

fun setReply(message: ChatMessage) {

        // Copying keeps the other fields; only a new value gets emitted to collectors.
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

        currentChatToken = ""
        chatLoaded = false
        seenMessageTs.clear()

        // Stop both polls so neither outlives the ViewModel.
        pollChatJob?.cancel()

        pollListJob?.cancel()

        voicePlayer.stop()

    }

}
