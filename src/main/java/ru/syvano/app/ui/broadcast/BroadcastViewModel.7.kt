package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient

class BroadcastViewModel(
    internal val ws: WebSocketClient,
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    // ── Confessions ───────────────────────────────────────────────────────────
    fun sendConfession(text: String) {
        // Input is trimmed first, so surrounding whitespace never counts toward the 300-character
        // cap; a blank or whitespace-only message is dropped before any state changes.
        val cleaned = text.trim().take(300)
        if (cleaned.isEmpty()) return
        val current = _ui.value
        // A second tap while a send is in flight is ignored, so one confession goes out per busy
        // cycle.
        if (current.confessBusy) return
        val id = current.currentId ?: return
        _ui.value = _ui.value.copy(confessBusy = true, error = null)
        viewModelScope.launch {
            // The block always yields true, so the failure branch below runs only if the send
            // itself throws.
            val sent = withContext(Dispatchers.IO) {
                ws.sendBroadcastConfession(id, cleaned)
                true
            }
            if (!sent) {
                _ui.value = _ui.value.copy(confessBusy = false, error = "Нет подключения к серверу")
            }
        }
    }

    // ── Ghost mode ────────────────────────────────────────────────────────────

    @Volatile var switchingGhost = false

    /**
     * Switch from "watching as viewer" to "hidden (ghost)" mode:
     * send leave to server, stop viewer RTC, brief pause, then
     * join again as hidden viewer.
     */
    fun switchToGhost() {
        val current = _ui.value
        val id = current.currentId ?: return
        // Only a plain viewer may switch: hosts, viewers already in ghost mode and users not
        // watching are left unchanged.
        if (current.hosting || current.ghostMode || !current.watching) return
        // Token and media kind are captured before leaving, because the leave and stopWatch steps
        // come first and the rejoin reuses them.
        val snapshotToken = current.hostToken
        val prevIsAudio = isAudio()
        viewModelScope.launch {
            switchingGhost = true
            // Leave is sent before the viewer RTC stops, and the 600 ms pause separates that
            // teardown from the new startWatch.
            ws.sendBroadcastLeave(id)
            rtc.stopWatch()
            _ui.value = _ui.value.copy(
                error = null, watching = false, ghostBusy = true,
            )
            kotlinx.coroutines.delay(600)
            rtc.startWatch(null, !prevIsAudio, snapshotToken)
            val ok = withContext(Dispatchers.IO) {
                profileRepository.broadcastJoin(id).isSuccess
            }
            // On failure the current id is cleared and the list reloaded, since the viewer has
            // already left and cannot resume watching.
            if (!ok) {
                switchingGhost = false
                _ui.value = _ui.value.copy(
                    error = "Нет подключения к серверу", currentId = null, ghostBusy = false,
                )
                fetchList()
            }
        }
    }

    fun ghostJoin() {
        val current = _ui.value
        if (current.ghostBusy || current.ghostMode || current.hosting) return
        val id = current.currentId ?: return
        _ui.value = _ui.value.copy(ghostBusy = true, error = null)
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { profileRepository.broadcastJoin(id).isSuccess }
            if (!ok) {
                _ui.value = _ui.value.copy(ghostBusy = false, error = "Нет подключения к серверу")
            }
        }
    }

    /** Leaves ghost mode. */
    fun ghostLeave() {
        val id = _ui.value.currentId ?: return
        ws.sendGhostLeave(id)
        _ui.value = _ui.value.copy(ghostMode = false, ghostSince = 0L)
    }

    // ── Ceremony ──────────────────────────────────────────────────────────────

    /**
     * Checks that the user is in a pair, then asks to start the ceremony.
     */
    fun startCeremony() {
        val current = _ui.value
        if (current.hosting || current.watching) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(ceremonyBusy = true, error = null)
            val info = try {
                profileRepository.pairMe().getOrNull()
            } catch (_: Exception) { null }
            // A missing answer, a thrown error and a blank partner all count as not being in a
            // pair.
            if (info?.with.isNullOrBlank()) {
                _ui.value = _ui.value.copy(ceremonyBusy = false, error = "Сначала стань парой")
                return@launch
            }
            val ok = withContext(Dispatchers.IO) {
                profileRepository.ceremonyStart().isSuccess
            }
            if (!ok) {
                _ui.value = _ui.value.copy(ceremonyBusy = false, error = "Нет подключения к серверу")
            } else {
                _ui.value = _ui.value.copy(ceremonyBusy = false)
            }
        }
    }

    fun ceremonyStep(step: Int) {
        val id = _ui.value.currentId ?: return
        ws.sendCeremonyStep(id, step)
    }

}
