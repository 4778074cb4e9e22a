/*
 * Runs a three-step phone registration: the number is sent to get a registration id, the SMS code
 * is checked against that id, then profile fields are sent and the returned session is stored. All
 * input and progress live in one immutable RegisterState inside a StateFlow. Every setter and
 * request swaps in a copy, so observers see each change. The step field gates the flow:
 * submitPhone moves from 1 to 2, submitCode from 2 to 3, and back reverses. Each request sets
 * isLoading, shows server or exception messages through error, and advances only on success.
 */
package ru.syvano.app.ui.auth

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.RegisterProfileRequest
import ru.syvano.app.data.model.RegisterRequest
import ru.syvano.app.data.model.RegisterResendRequest
import ru.syvano.app.data.model.RegisterVerifyRequest
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.userMessage

@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val api: MilanaApi,
    private val prefs: PrefsManager
) : ViewModel() {

    /**
     * Single source of truth for the screen, exposed read-only through state.
     */
    private val _state = MutableStateFlow(RegisterState())
    val state: StateFlow<RegisterState> = _state

    /**
     * Keeps only digits and cuts to 11, so "+7 (912) 345-67-89" gives "79123456789". A longer
     * input is truncated rather than rejected, so the length check only catches short numbers.
     */
    private fun digits(v: String) = v.filter { it.isDigit() }.take(11)

    /**
     * The phone is stored as typed and normalised only on submit. Each setter clears error so a
     * stale message disappears once the user edits.
     */
    fun updatePhone(v: String) { _state.value = _state.value.copy(phone = v, error = null) }
    /**
     * Limited to four digits, matching the length check in submitCode.
     */
    fun updateCode(v: String)  { _state.value = _state.value.copy(code = v.filter { it.isDigit() }.take(4), error = null) }
    fun updateNickname(v: String) { _state.value = _state.value.copy(nickname = v.take(40), error = null) }
    fun updateFio(v: String)   { _state.value = _state.value.copy(fio = v, error = null) }
    fun updateEmail(v: String) { _state.value = _state.value.copy(email = v, error = null) }
    fun setAvatarUri(uri: Uri?) { _state.value = _state.value.copy(avatarUri = uri, error = null) }
    /**
     * Unlike the other setters, this leaves error untouched.
     */
    fun setAvatarBase64(b64: String?) { _state.value = _state.value.copy(avatarBase64 = b64) }
    fun clearError() { _state.value = _state.value.copy(error = null) }

    // ── шаг 1: отправить номер ────────────────────────────────────────────────
    fun submitPhone() {
        val phone = digits(_state.value.phone)
        if (phone.length != 11) {
            _state.value = _state.value.copy(error = "Введите номер телефона полностью")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val resp = api.register(RegisterRequest(phone))
                // The server can answer with an "error" key instead of failing. That counts as
                // failure, and the screen stays on step 1.
                val err = resp["error"] as? String
                if (err != null) {
                    _state.value = _state.value.copy(isLoading = false, error = err)
                    return@launch
                }
                _state.value = _state.value.copy(
                    isLoading = false,
                    step = 2,
                    regId = resp["id"] as? String ?: "",
                    code = ""
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.userMessage())
            }
        }
    }

    // ── шаг 2: подтвердить код ────────────────────────────────────────────────
    fun submitCode() {
        // Snapshot taken before launch, so the request uses regId and code as they were at tap
        // time, even if state changes while waiting.
        val s = _state.value
        if (s.code.length != 4) {
            _state.value = s.copy(error = "Введите 4-значный код из SMS")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val resp = api.registerVerify(RegisterVerifyRequest(s.regId, s.code))
                val err = resp["error"] as? String
                if (err != null) {
                    _state.value = _state.value.copy(isLoading = false, error = err)
                    return@launch
                }
                _state.value = _state.value.copy(isLoading = false, step = 3)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.userMessage())
            }
        }
    }

    // ── шаг 2: переотправить код ──────────────────────────────────────────────
    fun resendCode() {
        val s = _state.value
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val resp = api.registerResend(RegisterResendRequest(s.regId))
                val err = resp["error"] as? String
                if (err != null) {
                    _state.value = _state.value.copy(isLoading = false, error = err)
                    return@launch
                }
                // The success notice goes through error, so the UI shows it the same way as a
                // failure.
                _state.value = _state.value.copy(isLoading = false, error = "Код отправлен повторно")
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.userMessage())
            }
        }
    }

    // ── шаг 3: завершить регистрацию ─────────────────────────────────────────
    fun submitProfile() {
        val s = _state.value
        // Validation runs before any request. The email check only requires "@" and "." to appear
        // somewhere.
        if (s.nickname.isBlank() || s.fio.isBlank() || s.email.isBlank()) {
            _state.value = s.copy(error = "Заполните все поля")
            return
        }
        if (!s.email.contains("@") || !s.email.contains(".")) {
            _state.value = s.copy(error = "Укажите корректный email")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // Values are trimmed only when sent, and state keeps the untrimmed text.
                // avatarBase64 is null unless setAvatarBase64 supplied it.
                val resp = api.registerProfile(
                    RegisterProfileRequest(
                        id             = s.regId,
                        fio            = s.fio.trim(),
                        nickname       = s.nickname.trim(),
                        email          = s.email.trim(),
                        avatar         = s.avatarBase64
                    )
                )
                // Unlike the earlier steps, this response is a typed object carrying error, sid
                // and token rather than a map.
                if (resp.error != null) {
                    _state.value = _state.value.copy(isLoading = false, error = resp.error)
                    return@launch
                }
                // A missing sid or token is saved as an empty string, with an empty third argument
                // and the fixed value "client".
                prefs.saveSession(resp.sid ?: "", resp.token ?: "", "", "client")
                // done tells the UI that registration has finished.
                _state.value = _state.value.copy(isLoading = false, done = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.userMessage())
            }
        }
    }

    /**
     * Step 1 has no case, so back does nothing there. Going from 2 to 1 drops regId and code so a
     * new number starts fresh, while going from 3 to 2 keeps them for the same registration.
     */
    fun back() {
        when (_state.value.step) {
            2 -> _state.value = _state.value.copy(step = 1, error = null, regId = "", code = "")
            3 -> _state.value = _state.value.copy(step = 2, error = null)
        }
    }
}
