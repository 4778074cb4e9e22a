package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.Viewer
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.util.PrefsManager

class BroadcastViewModel(
    private val prefs: PrefsManager,
    private val api: MilanaApi,
    private val profileRepository: ProfileRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    /** Кэш черновиков комнаты по типу вкладки. */
    private val roomBuffers = mutableMapOf<String, RoomDraft>()

    fun clearError() {
        _ui.value = _ui.value.copy(error = null)
    }

    /**
     * Locale.US keeps the digits Latin, e.g. "2026-07", whatever the device locale.
     */
    private fun currentMonth(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    private suspend fun loadRoomDraft(type: String): RoomDraft {
        // The cache takes precedence over prefs, so a tab loaded once keeps its in-memory draft
        // even if prefs change later in this ViewModel's life.
        roomBuffers[type]?.let { return it }
        val name = prefs.roomName(type).firstOrNull().orEmpty()
        val cover = prefs.roomCover(type).firstOrNull().orEmpty()
        val bg = prefs.roomBg(type).firstOrNull() ?: "standart"
        val angels = prefs.roomAngels(type).firstOrNull().orEmpty()
        val draft = RoomDraft(name, cover, bg, angels)
        roomBuffers[type] = draft
        return draft
    }

    /** Однократная загрузка данных ведущего. */
    fun loadHostData() {
        // This only guards against a second call that comes after the coroutine has set
        // soulsLoading; two calls in the same frame can both pass it.
        if (_ui.value.soulsLoading || _ui.value.soulsLoaded) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(soulsLoading = true)
            val me = profileRepository.getMyProfile().getOrNull()
            // If the followers request fails, the list is left empty and soulsLoaded is still set,
            // so the load is never retried.
            val followers = try {
                api.broadcastFollowers().followers
            } catch (e: Exception) {
                emptyList()
            }
            val mode = prefs.roomMode.firstOrNull() ?: "live"
            val room = loadRoomDraft(mode)
            val hungerMark = prefs.roomHunger.firstOrNull() ?: 0
            val hungerMarkMonth = prefs.roomHungerMonth.firstOrNull().orEmpty()
            _ui.value = _ui.value.copy(
                myNick = me?.nickname?.takeIf { it.isNotBlank() } ?: _ui.value.myNick,
                myHasAvatar = me?.hasAvatar ?: _ui.value.myHasAvatar,
                followers = followers.map {
                    Viewer(
                        it.token,
                        it.nickname.takeIf { n -> n.isNotBlank() },
                        null,
                        it.hasAvatar,
                        parseLastSeen(it.lastSeen),
                    )
                }.sortedByDescending { it.lastSeen },
                soulsLoading = false,
                soulsLoaded = true,
                roomMode = mode,
                roomName = room.name,
                roomCover = room.cover,
                roomBg = room.bg,
                roomAngels = room.angels,
                hungerMark = hungerMark,
                hungerMarkMonth = hungerMarkMonth,
            )
        }
    }

    fun checkOfficialAccess(): Boolean {
        if (!_ui.value.isOfficial) {
            _ui.value = _ui.value.copy(error = "Только для официальных аккаунтов")
            return false
        }
        return true
    }

    /** Парсинг ISO-даты ("2026-07-08T12:00:00") в мс. Возвращает 0 если не удалось. */
    private fun parseLastSeen(v: String?): Long {
        if (v.isNullOrBlank()) return 0L
        // A purely numeric value is taken as milliseconds as it stands, before any attempt to
        // parse it as a date.
        v.toLongOrNull()?.let { return it }
        return try {
            // The pattern has no zone, so the time is read in the device's default time zone.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(v)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Переключить активную вкладку ведущего: текущий черновик кладётся в кэш,
     * режим сохраняется в prefs, затем загружается черновик новой вкладки.
     */
    fun setRoomMode(mode: String) {
        if (mode == _ui.value.roomMode) return
        viewModelScope.launch {
            // The outgoing tab's draft is stored in the cache before anything else, so edits made
            // in the UI survive a switch and come back from the cache instead of prefs.
            roomBuffers[_ui.value.roomMode] = RoomDraft(
                name = _ui.value.roomName,
                cover = _ui.value.roomCover,
                bg = _ui.value.roomBg,
                angels = _ui.value.roomAngels,
            )
            // The mode is saved before the new draft is loaded, so the next loadHostData reopens
            // this tab.
            prefs.saveRoomMode(mode)
            val room = loadRoomDraft(mode)
            _ui.value = _ui.value.copy(
                error = null,
                roomMode = mode,
                roomName = room.name,
                roomCover = room.cover,
                roomBg = room.bg,
                roomAngels = room.angels,
            )
        }
    }
}
