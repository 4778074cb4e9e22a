package ru.syvano.app.ui.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.ui.profile.BlockDialogInfo
import ru.syvano.app.util.userMessage

class ChatViewModel : ViewModel() {

    private val chatRepository  = ChatRepository()
    private val profileRepository = ProfileRepository()

    private val _chatState = MutableStateFlow(ChatState())

    // Отправка текстового сообщения.
    // При 403 (блок с любой стороны) — открываем диалог вместо показа ошибки.
    // При успехе — сбрасываем replyTo и добавляем сообщение в список.
    fun sendMessage(toToken: String, text: String, whisper: Boolean = false) {
        if (text.isBlank()) return
        // Checks the local block flags before any network call. The text is stashed so
        // unblockAndResend can send it after unblocking.
        if (guardBlocked(toToken, "send")) {
            pendingSendText = text
            pendingSendWhisper = whisper
            return
        }
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(sending = true)
            // replyTo is read inside the coroutine, at send time.
            val replyToTs = _chatState.value.replyTo?.ts
            chatRepository.sendMessage(
                toToken = toToken,
                text = text,
                replyToTs = replyToTs,
                whisper = whisper
            ).onSuccess { msg ->
                Log.d("ChatVM", "sendMessage OK ts=${msg.ts}")
                _chatState.value = _chatState.value.copy(sending = false, replyTo = null)
                // Добавляем своё исходящее в локальное состояние сразу
                addLocalMessage(msg)
            }.onFailure { e ->
                Log.e("ChatVM", "sendMessage FAILED: ${e.message}", e)
                // A 403 carrying a block direction opens the dialog instead of showing an error,
                // and the text is kept for a resend.
                val dir = blockedDirectionOf(e)
                if (dir != null) {
                    pendingSendText = text
                    pendingSendWhisper = whisper
                    _chatState.value = _chatState.value.copy(sending = false, blockDialog = BlockDialogInfo(dir, "send"))
                } else {
                    _chatState.value = _chatState.value.copy(sending = false, error = e.userMessage())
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
        return when {
            // peerBlocked is checked first, so when both flags are set the dialog shows "mine".
            s.peerBlocked   -> { _chatState.value = s.copy(blockDialog = BlockDialogInfo("mine", action)); true }
            s.peerBlockedBy -> { _chatState.value = s.copy(blockDialog = BlockDialogInfo("theirs", action)); true }
            else -> false
        }
    }

    fun setBlockDialog(direction: String, action: String) {
        _chatState.value = _chatState.value.copy(blockDialog = BlockDialogInfo(direction, action))
    }

    fun dismissBlockDialog() {
        _chatState.value = _chatState.value.copy(blockDialog = null)
        // Dropping the dialog also drops the stashed text, so a later unblock does not send a
        // message the user abandoned.
        pendingSendText = ""
        pendingSendWhisper = false
    }

    /** Разблокировать — только убрать блок, остаться в чате. Используется из диалога блокировки. */
    fun unblockPeerAndKeep(token: String, onDone: (() -> Unit)? = null) {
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
        // The dialog is captured before launching because the state update below clears
        // blockDialog. Its direction is still needed afterwards.
        val dialog = _chatState.value.blockDialog ?: return
        viewModelScope.launch {
            profileRepository.unblockUser(token)
            _chatState.value = _chatState.value.copy(blockDialog = null,
                peerBlocked = false, peerBlockedBy = false)
            // Выходим мы из диалога или просто разблокировали — если это был direction=mine и есть
            // отложенное сообщение, отправляем его немедленно
            if (dialog.direction == "mine") {
                // The pending text is copied and cleared before resending. If the send is blocked
                // again, sendMessage stashes it afresh, and a stale copy is never sent twice.
                val text = pendingSendText
                val whisper = pendingSendWhisper
                pendingSendText = ""
                pendingSendWhisper = false
                // The block flags were cleared just above, so guardBlocked lets this send through.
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
        if (e is HttpException && e.code() == 403) {
            val body = e.response()?.errorBody()?.string()
            if (body != null) {
                return try {
                    // optString gives an empty string for a missing key, so any value other than
                    // mine or theirs yields null.
                    val dir = JSONObject(body).optString("direction")
                    if (dir == "mine" || dir == "theirs") dir else null
                } catch (_: Exception) { null }
            }
        }
        return null
    }

}
