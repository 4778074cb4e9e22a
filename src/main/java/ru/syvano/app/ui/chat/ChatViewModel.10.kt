package ru.syvano.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.VoicePlayer
import ru.syvano.app.util.VoiceRecorder

class ChatViewModel(
    private val context: Context,
    internal val chatRepository: ChatRepository,
    private val wsClient: WebSocketClient,
    private val voicePlayer: VoicePlayer,
    private val voiceRecorder: VoiceRecorder,
) : ViewModel() {

    internal val _chatState = MutableStateFlow(ChatState())
    private var lastTypingSent = 0L
    @Volatile
    internal var currentChatToken = ""
    private val seenMessageTs = mutableSetOf<Long>()

    fun sendVoiceMessage(toToken: String, path: String, name: String, whisper: Boolean) {
        if (guardBlocked(toToken, "send")) return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            try {
                val f = File(path)
                // A missing or empty file ends the send with an error and clears isSending.
                if (!f.exists() || f.length() == 0L) {
                    _chatState.value = _chatState.value.copy(
                        isSending = false,
                        error = "Не удалось записать голосовое сообщение"
                    )
                    return@launch
                }
                // NO_WRAP keeps the Base64 payload on one line inside the data URL.
                val b64 = "data:audio/mp4;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                val replyTo = _chatState.value.replyTo?.ts
                val fileInfo = chatRepository.uploadFile(b64, name).getOrElse { e ->
                    _chatState.value = _chatState.value.copy(isSending = false, error = e.message)
                    return@launch
                }
                val sentMsg = chatRepository.sendMessage(
                    toToken = toToken,
                    content = "",
                    fileInfo = fileInfo,
                    replyToTs = replyTo,
                    isSecret = whisper
                ).getOrElse { e ->
                    _chatState.value = _chatState.value.copy(isSending = false, error = e.message)
                    return@launch
                }
                // The reply target is cleared only after both upload and send succeed.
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

    fun startVoiceRecording(): Boolean {
        if (!hasRecordPermission()) return false
        // Playback is stopped before recording starts.
        voicePlayer.stop()
        voiceRecorder.start()
        return true
    }

    fun stopVoiceRecordingAndSend(toToken: String, whisper: Boolean = false) {
        val rec = voiceRecorder.stopAndGet()
        // A null recording is reported as too short and nothing is sent.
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
        // A message whose ts was already seen is not added twice, but it is still written to the
        // cache below.
        if (msg.ts !in seenMessageTs) {
            seenMessageTs.add(msg.ts)
            _chatState.value = _chatState.value.copy(
                messages = _chatState.value.messages + msg,
                error = null,
                messageCount = _chatState.value.messageCount + 1
            )
        }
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
            if (result.isSuccess) {
                val updated = _chatState.value.messages.map {
                    // The deleted message keeps its ts and position; only its content is blanked.
                    if (it.ts == ts) it.copy(text = "", file = null, isDeleted = true) else it
                }
                _chatState.value = _chatState.value.copy(messages = updated)
            } else {
                _chatState.value = _chatState.value.copy(error = "Не удалось удалить сообщение")
            }
        }
    }

    fun refreshHistory() {
        // The token is read once so the whole refresh uses the same chat; empty means no chat is
        // open.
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
                    // Server copies replace local messages with the same ts, local messages the
                    // server lacks are kept, and unseen server messages are added; the result is
                    // ordered by ts.
                    val combined = (merged + newMsgs).distinctBy { it.ts }.sortedBy { it.ts }
                    // Marking every merged ts as seen makes a later addLocalMessage for the same
                    // ts leave the list alone.
                    seenMessageTs.addAll(combined.map { it.ts })
                    _chatState.value = _chatState.value.copy(
                        messages = combined, messageCount = combined.size
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

}
