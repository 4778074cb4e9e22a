package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.ws.GuestInfo
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.webrtc.BroadcastRTCManager

class BroadcastViewModel(
    private val ws: WebSocketClient,
    private val rtc: BroadcastRTCManager,
    private val api: MilanaApi,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    fun toggleGuestCam() {
        val s = _ui.value
        // A cam locked by the host cannot be switched by the guest; the request only sets an error
        // and guestCamOn stays unchanged.
        if (s.lockedCam) {
            _ui.value = s.copy(error = "Камера заглушена ведущим")
            return
        }
        val newVal = !s.guestCamOn
        _ui.value = s.copy(guestCamOn = newVal)
        rtc.setPublishCamEnabled(newVal)
    }

    fun muteGuest(token: String, kind: String) {
        val s = _ui.value
        val broadcastId = s.currentId ?: return
        if (token.isBlank()) return
        // Only the host or a user for whom canModerate() holds may mute; anyone else returns
        // silently, as do a missing broadcast, a blank token or an unknown guest.
        if (!s.hosting && !canModerate()) return
        val g: GuestInfo = s.guestList.firstOrNull { it.token == token } ?: return
        val isMuted = g.muted.contains(kind)
        val want = !isMuted
        if (!ws.sendMultiMute(broadcastId, token, kind, want)) {
            _ui.value = s.copy(error = "Нет подключения к серверу")
            return
        }
        // The local set is changed only after sendMultiMute reports the send went out, so a failed
        // send leaves the guest's muted kinds as they were; the server is not asked to confirm.
        val newSet = if (isMuted) g.muted - kind else g.muted + kind
        // Reads _ui.value again so fields set since s was taken survive, while the guest list is
        // rebuilt from s.
        _ui.value = _ui.value.copy(guestList = s.guestList.map {
            if (it.token == token) it.copy(muted = newSet) else it
        })
    }

    fun toggleHostMic() {
        val s = _ui.value
        val nm = !s.hostMicOn
        _ui.value = s.copy(hostMicOn = nm)
        rtc.setPublishMicEnabled(nm)
    }

    fun toggleHostCam() {
        val s = _ui.value
        val nc = !s.hostCamOn
        _ui.value = s.copy(hostCamOn = nc)
        rtc.setPublishCamEnabled(nc)
    }

    fun switchHostCamera() {
        rtc.switchHostCamera()
    }

    // ── Кошелёк и донаты ────────────────────────────────────────────────

    fun loadWallet() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(walletLoading = true)
            try {
                val st = api.walletState()
                _ui.value = _ui.value.copy(
                    walletLoading = false,
                    balance = st.balance,
                    monthEarned = st.monthEarned,
                    officialTiers = st.officialTiers,
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    walletLoading = false,
                    error = "Кошелёк недоступен",
                )
            }
        }
    }

    fun loadWalletHistory() {
        viewModelScope.launch {
            try {
                val h = api.walletHistory()
                // A failed history load is ignored and the earlier list stays.
                _ui.value = _ui.value.copy(walletHistory = h.list)
            } catch (e: Exception) { }
        }
    }

    fun toggleGiftSheet() {
        val open = !_ui.value.showGiftSheet
        // Opening or closing the sheet clears any earlier error; the catalog and balance are
        // fetched only on open, and a failed fetch keeps the previous ones.
        _ui.value = _ui.value.copy(error = null, showGiftSheet = open)
        if (open) {
            viewModelScope.launch {
                try {
                    val c = api.walletGifts()
                    _ui.value = _ui.value.copy(
                        giftCatalog = c.list,
                        balance = c.balance,
                    )
                } catch (e: Exception) { }
            }
        }
    }

    fun sendGift(giftId: String) {
        val id = _ui.value.currentId ?: return
        // A fresh random id per call, so two sends of the same gift are distinct messages.
        val mid = UUID.randomUUID().toString()
        if (!ws.sendGift(id, giftId, mid)) {
            _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
        }
    }
}
