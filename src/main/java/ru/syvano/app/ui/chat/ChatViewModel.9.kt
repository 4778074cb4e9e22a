package ru.syvano.app.ui.chat

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository

class ChatViewModel(private val context: Context, private val chatRepository: ChatRepository) : ViewModel() {

    private val _chatState = MutableStateFlow(ChatState())

    private var failedUploads: List<PendingUpload> = emptyList()
    private var failedCaption: String = ""
    private var failedWhisper: Boolean = false

    fun sendAttachments(toToken: String, items: List<PendingUpload>, caption: String, whisper: Boolean) {
        // An empty list returns without touching the state, so earlier failedUploads stay
        // available for retry.
        if (items.isEmpty() || guardBlocked(toToken, "send")) return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true, failedUploadCount = 0)
            failedUploads = emptyList(); failedCaption = caption; failedWhisper = whisper
            val failed = mutableListOf<PendingUpload>()
            // Read once before the loop, so every attachment replies to the same message. The
            // reply target is cleared only after all items finish.
            val replyTs = _chatState.value.replyTo?.ts
            items.forEachIndexed { i, att ->
                _chatState.value = _chatState.value.copy(uploadProgress = "${i + 1}/${items.size}")
                try {
                    val bytes = context.contentResolver.openInputStream(att.uri)
                        ?.use { s -> s.readBytes() } ?: error("нет данных")
                    // The limit is 25 * 1024 * 1024 = 26214400 raw bytes, checked after the whole
                    // stream is read into memory.
                    if (bytes.size > 25 * 1024 * 1024) error("больше 25 МБ")
                    val mime = att.mime ?: "application/octet-stream"
                    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                    val d = chatRepository.uploadFile("data:$mime;base64,$b64", att.name).getOrThrow()
                    // The caption is sent only with the first attachment
                    val cap = if (i == 0) caption else ""
                    chatRepository.sendMessage(toToken, cap, d, replyTs, whisper)
                        .onSuccess { addLocalMessage(it) }.onFailure { failed.add(att) }
                } catch (e: Exception) {
                    Log.e("ChatVM", "sendAttachments item $i FAILED: ${e.message}")
                    failed.add(att)
                }
            }
            // Kept for retryFailedUploads
            failedUploads = failed.toList()
            _chatState.value = _chatState.value.copy(
                isSending = false, replyTo = null, uploadProgress = null,
                failedUploadCount = failed.size,
                error = if (failed.isNotEmpty()) "Не отправлено: ${failed.size} из ${items.size}" else null)
        }
    }

    fun retryFailedUploads(toToken: String) {
        if (failedUploads.isEmpty()) return
        // The saved caption goes with the first retried item, whichever item that is.
        sendAttachments(toToken, failedUploads, failedCaption, failedWhisper)
    }

    fun sendFile(toToken: String, fileData: String, fileName: String, caption: String = "", whisper: Boolean = false) {
        // This limit counts characters of the encoded string, not file bytes. At 26214400
        // characters of base64 (4 characters per 3 bytes) that is at most about 18.75 MiB of raw
        // data.
        if (fileData.length > 25 * 1024 * 1024) {
            _chatState.value = _chatState.value.copy(error = "Файл слишком большой (макс. 25 МБ)")
            return
        }
        if (guardBlocked(toToken, "send")) return
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(isSending = true)
            val replyTs = _chatState.value.replyTo?.ts
            chatRepository.uploadFile(fileData, fileName).onSuccess { url ->
                chatRepository.sendMessage(toToken, caption, url, replyTs, whisper = whisper).onSuccess { sent ->
                    Log.d("ChatVM", "sendFile OK, adding local")
                    _chatState.value = _chatState.value.copy(isSending = false, replyTo = null)
                    addLocalMessage(sent)
                }.onFailure { _chatState.value = _chatState.value.copy(isSending = false, error = it.message) }
            }.onFailure { _chatState.value = _chatState.value.copy(isSending = false, error = it.message) }
        }
    }

}
