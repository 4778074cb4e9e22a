package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.SurfaceViewRenderer
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.webrtc.BroadcastRTCManager

class BroadcastViewModel(
    private val ws: WebSocketClient,
    private val rtc: BroadcastRTCManager,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    private fun isOn(id: String) = _ui.value.currentId == id

    fun isMulti() = _ui.value.bcastMode == "multi"
    fun isAudio() = _ui.value.bcastMode == "audio"
    /** Multi + audio: guests take a numbered seat. */
    fun isSeatMode() = isMulti() || isAudio()
    /** True while this client publishes media (host or guest). */
    fun isPublishing() = _ui.value.hosting || _ui.value.amGuest

    /** Host or mod — client-side gate for host moderation controls. */
    fun canModerate(): Boolean {
        val s = _ui.value
        // The host can always moderate; others only if their non-blank token is in bcastAngels.
        if (s.hosting) return true
        return s.myToken.isNotBlank() && s.myToken in s.bcastAngels
    }

    /** Bind a watcher renderer to a guest's video (multi-mode viewer tiles). */
    fun attachGuestTile(renderer: SurfaceViewRenderer?, token: String) {
        val r = renderer ?: return
        if (token.isBlank()) return
        rtc.ensureWatchPc(token, wantVideo = true)
        rtc.attachWatchRenderer(r, token)
    }

    fun detachGuestTile(renderer: SurfaceViewRenderer?, token: String) {
        val r = renderer ?: return
        if (token.isNotBlank()) rtc.detachWatchRenderer(r, token)
    }

    private fun becomeGuest(speakers: List<String>, audience: List<String>) {
        if (_ui.value.currentId == null) return
        val audio = isAudio()
        // The 640x480 at 24 fps arguments are ignored in effect when the first argument is false,
        // since audio mode publishes the mic only.
        rtc.startHost(!audio, 640, 480, 24)   // audio-only: mic only
        // A seat guest must not be shown as live while nothing is being published.
        if (audio && !rtc.hasHostAudio) {
            _ui.value = _ui.value.copy(error = "Не удалось запустить микрофон")
            return
        }
        // Video mode fails only when neither camera video nor audio came up; a guest with a
        // working mic but no camera still goes live.
        if (!audio && rtc.hostLocalVideoTrack == null && !rtc.hasHostAudio) {
            _ui.value = _ui.value.copy(error = "Не удалось запустить камеру")
            return
        }
        // Cam and mic follow the guest's saved toggles right after publishing starts, so a guest
        // who muted before joining starts muted.
        if (!audio) rtc.setPublishCamEnabled(_ui.value.guestCamOn)
        rtc.setPublishMicEnabled(_ui.value.guestMicOn)
        _ui.value = _ui.value.copy(amGuest = true)
        val me = _ui.value.myToken
        (speakers.distinct().filter { it.isNotBlank() && it != me }).forEach { s ->
            rtc.offerToSpeaker(s)
            rtc.ensureWatchPc(s, wantVideo = !audio)
        }
    }

    private fun stopGuestPublish() {
        if (!_ui.value.amGuest) return
        rtc.stopHost()
    }

    /** Tear down every media resource for a token on this side and drop it from the lists. */
    private fun removeGuestLocal(token: String, reason: String?) {
        rtc.removeHostViewer(token)
        rtc.stopWatch(token)
        val s = _ui.value
        _ui.value = s.copy(
            guestList = s.guestList.filterNot { it.token == token },
            pendingRequests = s.pendingRequests.filterNot { it.from == token },
        )
        // The error is set after the lists are updated, so a null reason keeps any earlier error.
        if (reason != null) _ui.value = _ui.value.copy(error = reason)
    }

    /** Back to viewer mode: re-watch the host and rejoin the broadcast. */
    private fun rejoinAsViewer() {
        val id = _ui.value.currentId ?: return
        val hostToken = _ui.value.hostToken
        // All watch connections are stopped before watching the host alone again; without a known
        // host token only the join is sent.
        rtc.stopWatch()
        if (hostToken.isNotBlank()) rtc.startWatch(null, true, hostToken)
        ws.sendBroadcastJoin(id)
    }

    fun requestGuest() {
        val s = _ui.value
        val id = s.currentId ?: return
        if (s.watching && !s.amGuest && !s.guestRequested) {
            if (!isSeatMode()) return
            val sent = ws.sendMultiRequest(id)
            if (sent) _ui.value = _ui.value.copy(error = null, guestRequested = true)
            else _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
        }
    }

    fun takeSeat(seat: Int = 0) {
        val st = _ui.value
        val id = st.currentId ?: return
        if (!st.watching || !isSeatMode()) return
        // The limit of 8 seats applies only to newcomers; a current guest may move to another seat
        // even when all are taken.
        if (!st.amGuest && st.guestList.size >= 8) {
            _ui.value = _ui.value.copy(error = "Мест нет")
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(error = null)
            val ready = withContext(Dispatchers.IO) {
                ws.sessionAuthReady()
            }
            if (!ready) {
                _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
                return@launch
            }
            // State is read again after the suspend, because the guest list or guest status may
            // have changed while waiting for session auth.
            val current = _ui.value
            if (current.amGuest || current.guestList.size < 8) {
                // Falls back to the captured id if the broadcast was left during the wait.
                val sent = ws.sendTakeSeat(current.currentId ?: id, seat)
                if (!sent) _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
            } else {
                _ui.value = _ui.value.copy(error = "Мест нет")
            }
        }
    }

    fun approveGuest(token: String) {
        val id = _ui.value.currentId ?: return
        ws.sendMultiApprove(id, token)
        // The request is dropped locally at once, without waiting for the server to confirm.
        _ui.value = _ui.value.copy(
            pendingRequests = _ui.value.pendingRequests.filterNot { it.from == token }
        )
    }

    fun denyGuest(token: String) {
        val id = _ui.value.currentId ?: return
        ws.sendMultiDeny(id, token)
        _ui.value = _ui.value.copy(
            pendingRequests = _ui.value.pendingRequests.filterNot { it.from == token }
        )
    }

    fun kickGuest(token: String) {
        val id = _ui.value.currentId ?: return
        ws.sendMultiKick(id, token)
    }

    fun leaveGuest() {
        val id = _ui.value.currentId ?: return
        ws.sendMultiLeave(id)
        // Publishing stops only after the leave is sent, and the lock flags are cleared so a later
        // seat starts unlocked.
        stopGuestPublish()
        _ui.value = _ui.value.copy(
            amGuest = false,
            guestRequested = false,
            mySeat = 0,
            lockedMic = false,
            lockedChat = false,
        )
        rejoinAsViewer()
    }

    fun toggleGuestMic() {
        // A mic locked by the host cannot be toggled on either way; the local state and track stay
        // unchanged.
        if (_ui.value.lockedMic) {
            _ui.value = _ui.value.copy(error = "Микрофон заглушён ведущим")
            return
        }
        val on = !_ui.value.guestMicOn
        _ui.value = _ui.value.copy(guestMicOn = on)
        rtc.setPublishMicEnabled(on)
    }

}
