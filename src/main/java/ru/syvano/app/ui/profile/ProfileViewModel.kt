/*
 * Backs a profile screen by keeping one ProfileState in a StateFlow and replacing it with copy on
 * each change, so each coroutine changes only its own fields. Construction starts reading the
 * local device id and loading the profile; device loading, sync, saves, the avatar and logout run
 * only when their methods are called. Repository results are unwrapped with onSuccess and
 * onFailure, and most failures put a message in the state's error until clearError removes it.
 * Logout raises a separate boolean flow once disconnect and the auth logout have both returned.
 */
package ru.syvano.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.ProfileUpdate
import ru.syvano.app.data.repository.AuthRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.repository.SyncEngine
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.userMessage

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val prefs: PrefsManager,
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
    private val wsClient: WebSocketClient,
    private val syncEngine: SyncEngine
) : ViewModel() {

    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state

    /**
     * Kept apart from the screen state so the logout signal is observed on its own; this class
     * only ever sets it to true and never resets it.
     */
    private val _logoutEvent = MutableStateFlow(false)
    val logoutEvent: StateFlow<Boolean> = _logoutEvent

    /**
     * Both coroutines started here run in viewModelScope, so they are cancelled when the ViewModel
     * is cleared.
     */
    init {
        viewModelScope.launch {
            // Reads only the first value the preferences flow emits, so a later device-id change
            // is not reflected here. This coroutine races loadProfile and loadDevices; the id is
            // read before the state is copied, so each copies the latest state and sets its field.
            val localDeviceId = prefs.deviceId.firstOrNull()
            _state.value = _state.value.copy(localDeviceId = localDeviceId)
        }
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            // isLoading is raised before the request and lowered on both success and failure, so a
            // finished load leaves it false.
            _state.value = _state.value.copy(isLoading = true)
            profileRepository.getMyProfile()
                .onSuccess { _state.value = _state.value.copy(isLoading = false, profile = it) }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.userMessage()) }
        }
    }

    /**
     * The outcome goes back through the callback rather than the state: onDone(true, null) on
     * success, onDone(false, message) on failure.
     */
    fun savePin(pin: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            profileRepository.setPin(pin).onSuccess { onDone(true, null) }
                .onFailure { onDone(false, it.userMessage()) }
        }
    }

    fun updateProfile(update: ProfileUpdate) {
        viewModelScope.launch {
            // saved is cleared first so each save raises it afresh.
            _state.value = _state.value.copy(isLoading = true, saved = false)
            profileRepository.updateProfile(update)
                .onSuccess {
                    _state.value = _state.value.copy(isLoading = false, saved = true)
                    // Reloads after a successful update; the reload sets isLoading again, so
                    // saved stays true while the fresh profile loads.
                    loadProfile()
                }
                .onFailure { _state.value = _state.value.copy(isLoading = false, error = it.userMessage()) }
        }
    }

    fun loadDevices() {
        viewModelScope.launch {
            // On failure nothing is written, so the previous device list stays in place.
            profileRepository.getDevices().onSuccess {
                _state.value = _state.value.copy(devices = it)
            }
        }
    }

    /**
     * The device list in the state changes only when loadDevices runs again.
     */
    fun syncDevices() {
        syncEngine.startSync()
    }

    fun removeDevice(sid: String) {
        viewModelScope.launch {
            // The list is refetched once this call returns, whatever its outcome, so the state
            // shows what getDevices reports afterwards.
            profileRepository.removeDevice(sid)
            loadDevices()
        }
    }

    fun logout() {
        // isLoggingOut is set first, and the event fires only after disconnect and logout have
        // both returned.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoggingOut = true)
            wsClient.disconnect()
            authRepository.logout()
            _logoutEvent.value = true
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    /**
     * Sends a ProfileUpdate built with only the avatar argument; success reloads the profile, and
     * failure stores the exception's message as the error without changing isLoading or saved.
     */
    fun updateAvatar(base64: String) {
        viewModelScope.launch {
            profileRepository.updateProfile(
                ProfileUpdate(avatar = base64)
            ).onSuccess {
                loadProfile()
            }.onFailure {
                _state.value = _state.value.copy(error = it.message)
            }
        }
    }
}
