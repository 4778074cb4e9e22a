/*
 * Exposes the blocked-user list as a StateFlow and loads it once at construction and again on each
 * loadBlocked call. Loads and unblocks run in viewModelScope and replace the state by copying the
 * current value, so fields a step does not touch keep their last values. Unblocking updates the
 * shown list locally and does not fetch it again.
 */
package ru.syvano.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ProfileRepository

@HiltViewModel
class BlockedListViewModel @Inject constructor(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _state = MutableStateFlow(BlockedListState())
    val state: StateFlow<BlockedListState> = _state

    init {
        loadBlocked()
    }

    fun loadBlocked() {
        viewModelScope.launch {
            // copy keeps the current list and any earlier error while reloading; a successful load
            // clears that error.
            _state.value = _state.value.copy(isLoading = true)
            profileRepository.getBlocked()
                .onSuccess { _state.value = _state.value.copy(isLoading = false, blocked = it, error = null) }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.message) }
        }
    }

    /**
     * After the repository call returns, this drops every entry whose token matches. isLoading and
     * error stay as they are.
     */
    fun unblock(token: String) {
        viewModelScope.launch {
            profileRepository.unblockUser(token)
            _state.value = _state.value.copy(
                blocked = _state.value.blocked.filter { it.token != token }
            )
        }
    }
}
