package ru.syvano.app.ui.broadcast

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.webrtc.BroadcastRTCManager

class BroadcastViewModel @Inject constructor(
    internal val ws: WebSocketClient,
    val rtc: BroadcastRTCManager,
    private val prefs: PrefsManager,
    private val api: MilanaApi,
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    companion object {
        const val MODE_AUDIO = "audio"
        const val MODE_LIVE = "live"
        const val MODE_MULTI = "multi"
        private const val TAG = "MultiVM"
    }

    @Volatile
    private var switchingGhost = false

    // Mutable backing state; exposed read-only as [ui].
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    // Per-room draft buffers
    private val roomBuffers = mutableMapOf<String, RoomDraft>()

    init {
        // Subscribe to WebSocket events and official status simultaneously
        viewModelScope.launch {
            // combine emits only once both flows have produced a value, and re-emits the last
            // event whenever isOfficial changes, so one event can be reduced more than once.
            combine(
                ws.events,
                prefs.isOfficial(),
            ) { event, isOfficial -> Pair(event, isOfficial) }.collect { (event, isOfficial) ->
                if (event is WsEvent.Reconnected && isOfficial) {
                    _ui.update { it.copy(error = "Соединение восстановлено") }
                }
                // The reducer runs on _ui.value read after the Reconnected update above, so a
                // reconnect notice set there carries into next unless the reducer replaces error;
                // ordering the two the other way would drop it.
                val (next, sideEffects) = _ui.value.reduceWsEvent(event, isOfficial)
                // Plain assignment, not update: any change made to _ui between the read above and
                // this write is overwritten.
                _ui.value = next
                sideEffects.forEach { effect ->
                    when (effect) {
                        is BroadcastSideEffect.LaunchJoinHandshake -> launchJoinHandshake(effect.requestId)
                    }
                }
                // Stopping runs after the reduced state is published and its side effects are
                // launched, so they see the AppKilled state first.
                if (event is WsEvent.AppKilled) {
                    stopBroadcast()
                }
            }
        }
        // Token for IceServers
        viewModelScope.launch {
            prefs.token.collect { token ->
                _ui.update { it.copy(jwtToken = token) }
                rtc.jwtToken = token
            }
        }
        // Audio level metering from RTC
        viewModelScope.launch {
            rtc.audioLevels.collect { levels ->
                if (!currentRoomMode().isRepeaterMode) return@collect
                _ui.update { it.copy(speakerLevels = levels) }
            }
        }
        // Note the start of each debug session
        viewModelScope.launch {
            var wasActive = false
            // wasActive turns the stream of states into a once-per-session log: it resets when
            // debugLogs empties and logs again only on the next non-empty state.
            ui.collect { state ->
                if (state.debugLogs.isEmpty()) { wasActive = false; return@collect }
                if (wasActive) return@collect
                wasActive = true
                Log.d(TAG, "debug session started")
            }
        }
        // Load the stored room hunger counter and its month
        viewModelScope.launch {
            // A missing stored counter reads as 0 and a missing month as an empty string.
            val hunger = prefs.roomHunger.firstOrNull() ?: 0
            val month = prefs.roomHungerMonth.firstOrNull() ?: ""
            // Assigning a copy of _ui.value can overwrite a concurrent update to other fields made
            // between read and write.
            _ui.value = _ui.value.copy(roomHunger = hunger, roomHungerMonth = month)
        }
        // Route RTC signalling through the WebSocket for the current room
        rtc.initCallbacks(
            { offer, viewerToken ->
                ws.sendBroadcastOffer(_ui.value.currentId ?: "", viewerToken, offer)
            },
            { offer, speakerToken ->
                ws.sendSpeakerOffer(_ui.value.currentId ?: "", speakerToken, offer)
            },
            { candidateJson, viewerToken ->
                ws.sendBroadcastIce(_ui.value.currentId ?: "", viewerToken, candidateJson)
            },
            { answer, speaker ->
                val roomId = _ui.value.currentId ?: ""
                // The host's own answer goes out as a broadcast answer
                if (speaker.isNotBlank() && speaker == _ui.value.hostToken) {
                    ws.sendBroadcastAnswer(roomId, answer)
                } else {
                    ws.sendSpeakerAnswer(roomId, speaker, answer)
                }
            },
            { candidateJson, speaker ->
                val roomId = _ui.value.currentId ?: ""
                if (speaker.isNotBlank() && speaker == _ui.value.hostToken) {
                    ws.sendBroadcastIce(roomId, _ui.value.hostToken, candidateJson)
                } else {
                    ws.sendSpeakerIce(roomId, speaker, candidateJson)
                }
            },
            { track, speaker ->
                rtc.attachWatchTrack(track, speaker)
            },
            { msg ->
                _ui.value = _ui.value.copy(error = msg)
            },
        )
    }

}
