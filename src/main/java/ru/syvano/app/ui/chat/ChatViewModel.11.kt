package ru.syvano.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.FileInfo
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.util.userMessage

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _listState = MutableStateFlow(ChatListState())
    private val _chatState = MutableStateFlow(ChatState())

    fun sendCapsule(toToken: String, text: String, file: FileInfo?, openAt: Long, preview: Boolean = false) {
        // Blank text with no file returns silently, without setting an error.
        if (text.isBlank() && file == null) return
        // The opening time must be strictly in the future. A value equal to the current time is
        // rejected too, and no request is sent.
        if (openAt <= System.currentTimeMillis()) {
            _chatState.value = _chatState.value.copy(error = "Срок уже прошёл")
            return
        }
        viewModelScope.launch {
            _chatState.value = _chatState.value.copy(sending = true)
            chatRepository.sendMessage(toToken, text, file, openAt = openAt, silent = preview).onSuccess { msg ->
                _chatState.value = _chatState.value.copy(sending = false)
                addLocalMessage(msg)
                loadSessions()
            }.onFailure {
                _chatState.value = _chatState.value.copy(error = it.userMessage(), sending = false)
            }
        }
    }

    /** Капсула-фото: читает файл по uri, загружает его и отправляет капсулой с подписью. */
    fun sendCapsulePhoto(toToken: String, uri: Uri, name: String, caption: String, openAt: Long, preview: Boolean, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("нет данных")
                // The limit is 26,214,400 bytes (25 × 1024 × 1024). It is checked after the whole
                // file is in memory. When it is exceeded, onDone is not called.
                if (bytes.size > 25L * 1024 * 1024) { _chatState.value = _chatState.value.copy(error = "Файл слишком большой (макс. 25 МБ)"); return@launch }
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                // NO_WRAP keeps the base64 on one line so the data URL has no line breaks. Base64
                // grows the size by 4/3, so a 25 MB file becomes about 33 MB of text.
                val dataUrl = "data:$mime;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                // getOrThrow sends an upload failure to the catch, which shows the generic capsule
                // error.
                val f = chatRepository.uploadFile(dataUrl, name).getOrThrow()
                chatRepository.sendMessage(toToken, caption, f, openAt = openAt, silent = preview).onSuccess { msg ->
                    addLocalMessage(msg); loadSessions(); onDone()
                }.onFailure { _chatState.value = _chatState.value.copy(error = it.userMessage()) }
            } catch (_: Exception) { _chatState.value = _chatState.value.copy(error = "Не получилось отправить капсулу") }
        }
    }

    /** Меняет текст и время раскрытия капсулы на сервере и в локальном списке сообщений. */
    fun editCapsule(token: String, ts: Long, text: String, openAt: Long) {
        viewModelScope.launch {
            try {
                chatRepository.editCapsule(token, ts, text, openAt)
                // Messages are matched by ts alone, and only after the server call returns without
                // throwing.
                val updated = _chatState.value.messages.map { if (it.ts == ts) it.copy(openAt = openAt, text = text) else it }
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
                    val rx = (m.reactions ?: emptyMap()).toMutableMap()
                    val list = (rx[emoji]?.toMutableList() ?: mutableListOf())
                    // This toggles the reaction: my token is removed if present, otherwise added.
                    if (list.contains(_listState.value.myToken)) list.remove(_listState.value.myToken) else list.add(_listState.value.myToken)
                    // An emoji with no users left is dropped, so no empty lists are kept.
                    if (list.isEmpty()) rx.remove(emoji) else rx[emoji] = list
                    m.copy(reactions = rx)
                } else m
            }
            _chatState.value = _chatState.value.copy(messages = updated)
            // Server reactions win. The locally toggled map is used only when the server call
            // failed.
            chatRepository.updateMessageReactions(token, ts, serverReactions ?: updated.firstOrNull { it.ts == ts }?.reactions)
        }
    }

}
