package ru.syvano.app.ui.broadcast

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.webrtc.BroadcastRTCManager

class BroadcastViewModel(
    private val rtc: BroadcastRTCManager,
    private val prefs: PrefsManager,
    private val chatRepository: ChatRepository,
    private val appContext: Context
) : ViewModel() {

    companion object

    data class GiftFeedItem(
        val fromName: String,
        val gift: String,
        val price: Int,
        val count: Int = 1,
        val ts: Long = 0L
    )

    data class GuestRequest(
        val from: String,
        val fromName: String
    )

    private val _ui = MutableStateFlow(UiState())
    private val roomBuffers = mutableMapOf<String, RoomDraft>()

    fun setHunger(text: String) {
        /**
         * Only digits are kept and at most nine, so the value always fits in an Int; empty or
         * digit-free input gives 0.
         */
        val digits = text.filter { it.isDigit() }.take(9)
        _ui.value = _ui.value.copy(hunger = digits.toIntOrNull() ?: 0)
    }

    fun setRoomName(name: String) {
        // Names longer than 50 characters are ignored, not truncated; the previous name stays.
        if (name.length <= 50) _ui.value = _ui.value.copy(roomName = name)
    }

    fun setRoomCover(url: String) {
        _ui.value = _ui.value.copy(roomCover = url)
    }

    fun setRoomBg(bg: String) {
        _ui.value = _ui.value.copy(roomBg = bg)
    }

    /**
     * Tapping an already chosen token deselects it.
     */
    fun toggleAngel(token: String) {
        val angels = _ui.value.roomAngels
        _ui.value = _ui.value.copy(
            roomAngels = if (angels.contains(token)) angels - token else angels + token
        )
    }

    fun removeAngel(token: String) {
        _ui.value = _ui.value.copy(roomAngels = _ui.value.roomAngels - token)
    }

    fun saveRoom() {
        // Guards against a second tap starting a parallel save while the first is still running.
        if (_ui.value.roomSaving) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(roomSaving = true, message = null)
            try {
                var cover = _ui.value.roomCover
                // Если обложка выбрана из галереи (content://) — грузим на сервер.
                if (cover.startsWith("content://")) {
                    val bytes = appContext.contentResolver.openInputStream(Uri.parse(cover))?.use { it.readBytes() }
                    if (bytes != null) {
                        val mime = appContext.contentResolver.getType(Uri.parse(cover)) ?: "image/jpeg"
                        val dataUri = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                        val upload = chatRepository.uploadFile(dataUri, "room.jpg")
                        upload.exceptionOrNull()?.let {
                            _ui.value = _ui.value.copy(roomSaving = false, message = "Ошибка загрузки фото: ${it.message}")
                            // On upload failure nothing is saved to prefs and the draft stays
                            // unchanged.
                            return@launch
                        }
                        cover = upload.getOrThrow().url
                    }
                }
                val mode = _ui.value.roomMode
                // Настройки комнаты: тип → название/обложка/фон/ангелы, голод → голод и текущий месяц.
                prefs.saveRoomType(
                    mode,
                    _ui.value.roomName.trim(),
                    cover,
                    _ui.value.roomBg,
                    _ui.value.roomAngels
                )
                prefs.saveHunger(_ui.value.hunger, currentMonth())
                // Keeps the saved fields per room mode, so switching modes can restore what was
                // last saved for that mode.
                roomBuffers[mode] = RoomDraft(_ui.value.roomName.trim(), cover, _ui.value.roomBg, _ui.value.roomAngels)
                // The trimmed name and the uploaded URL replace the typed values, so the screen
                // shows exactly what was stored.
                _ui.value = _ui.value.copy(
                    roomSaving = false,
                    roomName = _ui.value.roomName.trim(),
                    roomCover = cover,
                    hungerMonth = currentMonth()
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(roomSaving = false, message = "Ошибка сохранения: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        // The RTC manager lives as long as this ViewModel and is released with it.
        rtc.release()
        super.onCleared()
    }
}
