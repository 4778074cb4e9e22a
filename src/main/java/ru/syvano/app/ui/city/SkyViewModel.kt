/*
 * Holds the sky screen state in a StateFlow and fills it from ChatRepository. Loading starts once
 * on creation and can be run again; lighting a candle changes only the matching star, and only
 * after the repository succeeds.
 */
package ru.syvano.app.ui.city

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.util.userMessage

@HiltViewModel
class SkyViewModel @Inject constructor(
    private val chatRepository: ChatRepository
) : ViewModel() {

    private val _state = MutableStateFlow(SkyState())
    val state: StateFlow<SkyState> = _state

    init { loadSky() }

    fun loadSky() {
        viewModelScope.launch {
            // Keeps the old stars and error during a reload; only the success path clears the
            // error.
            _state.value = _state.value.copy(isLoading = true)
            chatRepository.getSky()
                .onSuccess { data ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        stars = data.stars,
                        total = data.total,
                        error = null
                    )
                }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.userMessage()) }
        }
    }

    fun lightCandle(starId: String) {
        viewModelScope.launch {
            // On failure nothing is updated, so the shown count stays as before.
            chatRepository.lightCandle(starId).onSuccess { newCount ->
                val updated = _state.value.stars.map {
                    // Uses the count the repository returns rather than adding one locally; other
                    // stars stay unchanged.
                    if (it.id == starId) it.copy(candles = newCount) else it
                }
                _state.value = _state.value.copy(stars = updated)
            }
        }
    }
}
