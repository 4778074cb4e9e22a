package ru.syvano.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import ru.syvano.app.data.repository.ChatRepository

class ChatViewModel(
    private val chatRepository: ChatRepository,
) : ViewModel() {

    /** Pins or unpins a dialog, then reloads the session list. */
    fun toggleDialogPin(token: String, pinned: Boolean) {
        viewModelScope.launch {
            // The pinned flag is the current state, so true unpins and false pins.
            val result = if (pinned) {
                chatRepository.unpinChat(token)
            } else {
                chatRepository.pinChat(token)
            }
            // A failure is reported as the pin limit being reached
            if (result.exceptionOrNull() != null) {
                _listState.value = _listState.value.copy(error = "Больше 7 закреплённых нельзя")
            }
            // The list is reloaded even after a failure, so it reflects the server's pin state.
            loadSessions()
        }
    }
}
