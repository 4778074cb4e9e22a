/*
 * Loads profile viewers from ProfileRepository into a StateFlow of ViewersState, first on creation
 * and again on each call to load. Each load sets the loading flag and clears the old error, then
 * sets either the new list or a user-facing error message.
 */
package ru.syvano.app.ui.viewers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.util.userMessage

/** Who looked at my profile. */
@HiltViewModel
class ViewersViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _state = MutableStateFlow(ViewersState())
    val state: StateFlow<ViewersState> = _state

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // copy keeps the previous viewers, so a reload or a failed load still shows the last
            // list loaded.
            _state.value = _state.value.copy(isLoading = true, error = null)
            profileRepository.getViewers()
                .onSuccess { _state.value = _state.value.copy(isLoading = false, viewers = it) }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.userMessage()) }
        }
    }
}
