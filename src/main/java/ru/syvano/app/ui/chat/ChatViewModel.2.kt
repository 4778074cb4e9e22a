package ru.syvano.app.ui.chat

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.pairDisplayName
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.data.ws.WsEvent
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.VoicePlaybackState
import ru.syvano.app.util.VoicePlayer
import ru.syvano.app.util.VoiceRecorder

@HiltViewModel
class ChatViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    private val wsClient: WebSocketClient,
    private val prefs: PrefsManager,
    private val voicePlayer: VoicePlayer,
    private val voiceRecorder: VoiceRecorder,
) : ViewModel() {

    private fun displayNameFor(token: String, nickname: String, fio: String, pairNick: String? = null): String {
        // The admin token always shows the fixed support label, whatever the nicknames.
        if (token == "admin") return "Поддержка"
        return pairDisplayName(pairNick, nickname, fio)
    }

    private val _listState = MutableStateFlow(ChatListState())
    val listState: StateFlow<ChatListState> = _listState

    private val _chatState = MutableStateFlow(ChatState())
    val chatState: StateFlow<ChatState> = _chatState

    val voicePlayback: StateFlow<VoicePlaybackState> = voicePlayer.state

    @Volatile private var chatLoaded = false

    private var pollListJob: Job? = null
    private var pollChatJob: Job? = null
    @Volatile private var currentChatToken: String = ""

    private var lastTypingSent = 0L
    private var typingJob: Job? = null

    private var pendingSendText: String = ""
    private var pendingSendWhisper = false
    private var failedWhisper = false
    private var outgoingPairTo: String? = null
    private var failedUploads: List<PendingUpload> = emptyList()
    private var failedCaption: String = ""

    // Timestamps of messages already processed, used to skip WS duplicates
    private val seenMessageTs = mutableSetOf<Long>()

    // Search job, cancelled for debounce
    private var searchJob: Job? = null
    private var loadChatJob: Job? = null

    init {
        connectWs()
        observeWsEvents()
    }

    private fun connectWs() {
        viewModelScope.launch {
            // Wait for the token: up to 32 reads, 250 ms apart
            var token: String? = null
            var attempt = 0
            // Reads stop at the first non-blank token; otherwise 32 waits of 250 ms give up after
            // about 8 s.
            while (attempt < 32) {
                token = prefs.token.firstOrNull()
                if (!token.isNullOrBlank()) break
                delay(250)
                attempt++
            }
            // With no token the socket is never opened and listState keeps its old token.
            if (token.isNullOrBlank()) return@launch
            // The cached sid wins; the stored flow is read only when it is null, and an empty
            // string is sent when both are missing.
            val sid = prefs.getCachedSid() ?: prefs.sid.firstOrNull() ?: ""
            Log.d("ChatVM", "connectWs")
            _listState.value = _listState.value.copy(token = token)
            // Skips connecting when the client is already connected or mid-connect, so a second
            // view model does not open a second socket.
            if (!wsClient.isConnected() && !wsClient.isConnecting()) {
                wsClient.connect(token, sid)
            }
        }
    }

    private fun observeWsEvents() {
        viewModelScope.launch {
            wsClient.events.collect wsEvents@{ event ->
                when (event) {
                    is WsEvent.NewMessage -> {
                        // Only the open chat gets the message appended; the list is refreshed for
                        // every message.
                        if (event.token == currentChatToken) appendIncomingMessage(event.token)
                        loadChats()
                    }
                    is WsEvent.ChatList,
                    is WsEvent.NotifAdd -> loadChats()
                    is WsEvent.Typing -> {
                        if (event.token == currentChatToken) {
                            _chatState.value = _chatState.value.copy(peerTyping = true)
                            // Every typing event starts its own 3 s timer that clears peerTyping.
                            viewModelScope.launch { delay(3000); _chatState.value = _chatState.value.copy(peerTyping = false) }
                        }
                    }
                    is WsEvent.NewChatMessage -> {
                        if (event.nickUsername == currentChatToken) appendIncomingMessage(event.nickUsername)
                        loadChats()
                    }
                    is WsEvent.BroadcastStatus -> {
                        // Status broadcasts are ignored while no chat is open.
                        if (currentChatToken.isNotEmpty()) {
                            val cur = _chatState.value
                            // Update cached peer status (pair chat + support/admin)
                            val nextStatus = when (currentChatToken) {
                                // Status is taken when the open chat is the pair peer or support;
                                // any other chat keeps its cached status.
                                cur.peerToken, "admin" ->
                                    PeerStatus(online = event.online, lastSeen = event.lastSeen)
                                else -> cur.peerStatus
                            }
                            if (nextStatus != cur.peerStatus) {
                                _chatState.value = cur.copy(peerStatus = nextStatus)
                            }
                            // Keep the store manager list item in sync
                            if (cur.peerToken == "store_manager") {
                                syncStoreManagerListItem(event.online, event.lastSeen)
                            }
                        }
                    }
                    is WsEvent.WhisperStateChange -> {
                        if (event.token == currentChatToken) applyWhisperFromServer(event.whisperOn)
                    }
                    is WsEvent.ChatWhisperChanged -> {
                        // return@wsEvents skips only this event; collection goes on. Whisper
                        // changes apply only while an outgoing pair target is set.
                        val pairTo = outgoingPairTo ?: return@wsEvents
                        // Both nicknames are lowercased but pairTo is compared as stored, so it
                        // matches only if already lowercase.
                        val myNick = prefs.myNickname.firstOrNull()?.lowercase().orEmpty()
                        // An empty own nickname means no whisper change is ever applied here.
                        val involvesPair = myNick.isNotEmpty() && (
                            (event.from.lowercase() == myNick && event.to.lowercase() == pairTo) ||
                                (event.to.lowercase() == myNick && event.from.lowercase() == pairTo)
                            )
                        if (involvesPair) applyWhisperFromServer(event.whisperOn)
                    }
                    is WsEvent.ForceDisconnect -> {
                        wsClient.disconnect()
                        stopPolling()
                        // An empty peerName is the signal for the screen to navigate back.
                        _chatState.value = _chatState.value.copy(peerName = "") // signal to navigate back
                    }
                    is WsEvent.SyncSignal -> {}
                    else -> {}
                }
            }
        }
    }


}
