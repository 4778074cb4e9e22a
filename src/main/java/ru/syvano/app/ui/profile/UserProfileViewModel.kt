/*
 * Keeps a user profile screen's state in one StateFlow and updates it from ProfileRepository
 * calls, which run in viewModelScope coroutines. loadProfile fetches the profile and the pair
 * status and rebuilds the state. The friend, block and pair actions call the repository and then
 * reload. proposePair first passes through requestAction, which opens a block dialog instead of
 * proceeding. unblockAndContinue closes that dialog and reloads. Pair results stay in pairMsg
 * until clearPairMsg clears them.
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
class UserProfileViewModel @Inject constructor(
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    /**
     * All writes go through this private flow; the UI only sees the read-only state view below.
     */
    private val _state = MutableStateFlow(UserProfileState())
    val state: StateFlow<UserProfileState> = _state

    fun loadProfile(token: String) {
        viewModelScope.launch {
            // Replaces the whole state, so blockDialog and pairBusy are reset on every reload; pairMsg
            // is carried over, so the message of an action below outlives the reload it starts.
            _state.value = UserProfileState(isLoading = true, pairMsg = _state.value.pairMsg)
            val res = profileRepository.getUserProfile(token)
            // Затем узнаём через /pair/me, есть ли у меня пара.
            val myPair = profileRepository.pairMe().getOrNull()
            res.fold(
                onSuccess = {
                    _state.value = UserProfileState(isLoading = false, profile = it, myPairWith = myPair?.with, pairMsg = _state.value.pairMsg)
                },
                onFailure = {
                    _state.value = UserProfileState(isLoading = false, error = it.message, myPairWith = myPair?.with, pairMsg = _state.value.pairMsg)
                },
            )
        }
    }

    /**
     * Order matters, because contains matches substrings: "peer-insufficient" also contains
     * "insufficient", so it must be tested first to get the peer message.
     */
    private fun pairError(e: Throwable): String = when {
        e.message?.contains("already-paired") == true -> "У кого-то уже есть пара"
        e.message?.contains("peer-paired") == true -> "У человека уже есть пара"
        e.message?.contains("blocked") == true -> "Сначала разблокируйте друг друга"
        e.message?.contains("duplicate") == true -> "Предложение уже отправлено"
        e.message?.contains("peer-insufficient") == true -> "У пары не хватает грехов"
        e.message?.contains("insufficient") == true -> "Не хватает грехов (нужно 500)"
        e.message?.contains("not-paired") == true -> "Пары нет"
        else -> "Не получилось"
    }

    fun proposePair(token: String) {
        // When requestAction returns false it has already set blockDialog, and nothing is sent.
        if (!requestAction(token, "pair")) return
        viewModelScope.launch {
            // Clearing the old message here stops it from showing while the new request runs.
            _state.value = _state.value.copy(pairBusy = true, pairMsg = null)
            profileRepository.pairPropose(token).fold(
                onSuccess = {
                    _state.value = _state.value.copy(pairBusy = false, pairMsg = "Предложение отправлено")
                },
                onFailure = { _state.value = _state.value.copy(pairBusy = false, pairMsg = pairError(it)) },
            )
        }
    }

    fun breakPair(token: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(pairBusy = true, pairMsg = null)
            // breakPair skips the requestAction check. On success, loadProfile keeps pairMsg, so
            // "Пара расторгнута" survives the reload.
            profileRepository.pairBreak().fold(
                onSuccess = {
                    _state.value = _state.value.copy(pairBusy = false, pairMsg = "Пара расторгнута")
                    loadProfile(token) // обновит myPairWith
                },
                onFailure = { _state.value = _state.value.copy(pairBusy = false, pairMsg = pairError(it)) },
            )
        }
    }

    fun clearPairMsg() {
        _state.value = _state.value.copy(pairMsg = null)
    }

    /**
     * Проверяет блокировку перед действием.
     * Возвращает true если можно продолжить.
     */
    fun requestAction(token: String, action: String): Boolean {
        // If no profile has loaded yet, the action is allowed.
        val p = _state.value.profile ?: return true
        // The viewer's own block is checked first, so when both sides have blocked, the direction
        // is "mine".
        if (p.isBlocked) {
            _state.value = _state.value.copy(blockDialog = BlockDialogInfo("mine", action))
            return false
        }
        if (p.blockedBy) {
            _state.value = _state.value.copy(blockDialog = BlockDialogInfo("theirs", action))
            return false
        }
        return true
    }

    fun dismissBlockDialog() {
        _state.value = _state.value.copy(blockDialog = null)
    }

    fun unblockAndContinue(token: String, onDone: (() -> Unit)? = null) {
        // Without an open dialog, nothing happens and onDone is never called.
        val dialog = _state.value.blockDialog ?: return
        viewModelScope.launch {
            // The result is not checked; the dialog is closed and the profile reloaded either way.
            profileRepository.unblockUser(token)
            _state.value = _state.value.copy(blockDialog = null)
            loadProfile(token)
            // loadProfile only launches a coroutine, so onDone runs before the reload finishes.
            // For a "theirs" block, onDone is not run.
            if (dialog.direction == "mine") onDone?.invoke()
        }
    }

    /**
     * The repository result is dropped; the reload shows whatever the server now reports.
     */
    fun addFriend(token: String) {
        viewModelScope.launch {
            profileRepository.addFriend(token)
            loadProfile(token)
        }
    }

    fun removeFriend(token: String) {
        viewModelScope.launch {
            profileRepository.removeFriend(token)
            loadProfile(token)
        }
    }

    /**
     * As with the friend calls, failure is not reported; only the reload shows the outcome.
     */
    fun blockUser(token: String) {
        viewModelScope.launch {
            profileRepository.blockUser(token)
            loadProfile(token)
        }
    }

    fun unblockUser(token: String) {
        viewModelScope.launch {
            profileRepository.unblockUser(token)
            loadProfile(token)
        }
    }

}
