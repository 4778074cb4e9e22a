package ru.syvano.app.ui.suggestion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.util.userMessage

/** A suggestion to the team: text and screenshots, the photos uploaded first, then sent with their urls. */
@HiltViewModel
class SuggestionViewModel @Inject constructor(
    private val chatRepository: ChatRepository
) : ViewModel() {

    private val _state = MutableStateFlow(SuggestionState())
    val state: StateFlow<SuggestionState> = _state

    fun setText(text: String) {
        _state.value = _state.value.copy(text = text, error = null)
    }

    fun addPhoto(photo: SuggestionPhoto) {
        _state.value = _state.value.copy(photos = _state.value.photos + photo)
    }

    fun removePhoto(photo: SuggestionPhoto) {
        _state.value = _state.value.copy(photos = _state.value.photos - photo)
    }

    fun send() {
        val s = _state.value
        if (s.isSending) return
        if (s.text.isBlank()) {
            _state.value = s.copy(error = "Опишите предложение")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isSending = true, error = null)
            val urls = mutableListOf<String>()
            for (photo in s.photos) {
                val uploaded = chatRepository.uploadFile(photo.dataUri, photo.name)
                    .getOrElse { e -> _state.value = _state.value.copy(isSending = false, error = e.userMessage()); return@launch }
                urls += uploaded.url
            }
            chatRepository.sendSuggestion(s.text.trim(), urls)
                .onSuccess { _state.value = SuggestionState(sent = true) }
                .onFailure { _state.value = _state.value.copy(isSending = false, error = it.userMessage()) }
        }
    }
}
