/*
 * Holds one AuthState in a StateFlow and updates it from an auth repository and stored
 * preferences. At creation it launches a one-time read of login and PIN state and an ongoing watch
 * of the stored sid, and both write into the same state. Most actions set isLoading and clear
 * error, await a repository Result, then either mark the user logged in or store a message for the
 * UI. The UI observes state and calls clearError or dismissPin to reset single fields.
 */
package ru.syvano.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.AuthRepository
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.userMessage

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val prefs: PrefsManager
) : ViewModel() {

    /**
     * Every write replaces the whole value with a copy of the current one, so fields not named in
     * a copy keep their previous values.
     */
    private val _state = MutableStateFlow(AuthState())
    /**
     * A read-only view of the same flow, so state changes only through this class.
     */
    val state: StateFlow<AuthState> = _state

    /**
     * Both coroutines start here and run independently, so the sid collector may set isLoggedIn
     * before checkLoginState finishes; checked stays false until checkLoginState writes it.
     */
    init {
        checkLoginState()
        observeSid()
    }

    /**
     * Reads login state once at start; needPin is set only here and by explicit calls, never
     * by the sid observer below.
     */
    private fun checkLoginState() {
        viewModelScope.launch {
            val loggedIn = authRepository.isLoggedIn()
            // A missing emission or a null value counts as false, and the flag is not read at all
            // when logged out, so needPin is false then.
            val pinEnabled = if (loggedIn) prefs.pinEnabled.firstOrNull() ?: false else false
            _state.value = _state.value.copy(
                isLoggedIn = loggedIn,
                needPin = pinEnabled,
                checked = true
            )
        }
    }

    /**
     * Keeps isLoggedIn in step with the stored sid, so a logout elsewhere (sid cleared to null or
     * empty) flips the UI back to logged out. Only checkLoginState marks the state checked, once
     * needPin is known.
     */
    private fun observeSid() {
        viewModelScope.launch {
            prefs.sid.collect { sid ->
                val loggedIn = !sid.isNullOrEmpty()
                // copy keeps needPin and the other fields, so a sid change never clears a
                // pending PIN request.
                _state.value = _state.value.copy(isLoggedIn = loggedIn)
            }
        }
    }

    /**
     * Requests the PIN screen if the user is logged in and PIN is enabled.
     */
    fun checkBiometricAndPin() {
        viewModelScope.launch {
            // Nothing changes when logged out; this call can raise needPin but never lowers
            // it.
            if (!authRepository.isLoggedIn()) return@launch
            val needPin = prefs.pinEnabled.firstOrNull() ?: false
            if (needPin) {
                _state.value = _state.value.copy(needPin = true)
            }
        }
    }

    fun login(token: String, password: String, remember: Boolean = true) {
        viewModelScope.launch {
            // Clearing error first keeps a message from an earlier failure from showing during or
            // after this attempt.
            _state.value = _state.value.copy(isLoading = true, error = null)
            authRepository.login(token, password, remember)
                .onSuccess {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        needPin = it.needPin,
                        token = it.token ?: ""
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = it.userMessage()
                    )
                }
        }
    }

    fun requestLoginSms(phone: String) {
        viewModelScope.launch {
            // The phone is saved before the request, so it stays in state even when the request
            // fails.
            _state.value = _state.value.copy(isLoading = true, error = null, phone = phone)
            authRepository.requestLoginSms(phone)
                .onSuccess {
                    // Only smsSent changes here; the phone saved above is kept until loginSms
                    // succeeds.
                    _state.value = _state.value.copy(isLoading = false, smsSent = true)
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = it.userMessage()
                    )
                }
        }
    }

    fun loginSms(phone: String, code: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            authRepository.loginSms(phone, code)
                .onSuccess {
                    // Besides marking the user logged in, success resets smsSent and phone, so a
                    // later SMS flow starts from the phone-entry step.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        needPin = it.needPin,
                        token = it.token ?: "",
                        smsSent = false,
                        phone = ""
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = it.userMessage()
                    )
                }
        }
    }

    fun verifyPin(pin: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            authRepository.verifyPin(pin)
                .onSuccess {
                    // Only success lowers needPin; on failure it stays true, so the PIN request
                    // remains pending.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        needPin = false
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoading = false, error = it.userMessage())
                }
        }
    }

    fun deviceLogin() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            authRepository.deviceLogin()
                .onSuccess {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        isLoggedIn = true
                    )
                }
                .onFailure {
                    // Failure only ends loading; error stays null, as set before the call.
                    _state.value = _state.value.copy(isLoading = false)
                }
        }
    }

    fun dismissPin() {
        // Runs synchronously without contacting the repository, unlike verifyPin.
        _state.value = _state.value.copy(needPin = false)
    }

    fun clearError() {
        // Touches only error; isLoading and every other field keep their values.
        _state.value = _state.value.copy(error = null)
    }
}
