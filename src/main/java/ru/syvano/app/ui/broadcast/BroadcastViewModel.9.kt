package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.SurfaceViewRenderer
import retrofit2.HttpException
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.FollowRequest
import ru.syvano.app.webrtc.BroadcastRTCManager

class BroadcastViewModel(
    private val rtc: BroadcastRTCManager,
    private val api: MilanaApi
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    fun uploadCeremonyVideo(path: String) {
        // Only the flag is set here; the path is not used.
        _ui.value = _ui.value.copy(ceremonyUploading = true)
    }

    fun sendChat(text: String, onResult: (Boolean) -> Unit = {}) {
        // Whitespace-only text counts as empty and is rejected without touching the network; the
        // trimmed text is what gets sent.
        val t = text.trim()
        if (t.isEmpty()) {
            onResult(false)
            return
        }
        val id = _ui.value.currentId
        if (id == null) {
            onResult(false)
            return
        }
        viewModelScope.launch {
            // rtc.sendChat is called off the main thread; a false result, not an exception,
            // signals a failed send.
            val ok = withContext(Dispatchers.IO) {
                rtc.sendChat(id, t)
            }
            if (!ok) {
                _ui.value = _ui.value.copy(error = "Нет подключения к серверу")
            }
            onResult(ok)
        }
    }

    fun loadFollowState() {
        val host = _ui.value.hostToken
        // Follow state only exists while watching a host, so nothing is requested before a host
        // token is set.
        if (host.isBlank() || !_ui.value.watching) return
        viewModelScope.launch {
            try {
                val state = api.broadcastFollowState(host)
                _ui.value = _ui.value.copy(isFollowing = state.following)
            } catch (e: Exception) {
            }
        }
    }

    fun toggleFollow() {
        val st = _ui.value
        // Only one request at a time, and there is no unfollow path: once isFollowing is true this
        // is a no-op. The host token is captured from this snapshot, not re-read after launch.
        if (st.followBusy || st.isFollowing || st.hostToken.isBlank()) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(followBusy = true)
            try {
                val result = api.broadcastFollow(FollowRequest(st.hostToken))
                if (result.ok) {
                    _ui.value = _ui.value.copy(isFollowing = true, followBusy = false)
                } else {
                    _ui.value = _ui.value.copy(
                        error = if (result.error == "not-watching") "Подписаться можно только в эфире"
                        else "Не получилось подписаться",
                        followBusy = false
                    )
                }
            } catch (e: Exception) {
                // Non-HTTP failures (IOException and the like) have no code and fall through to
                // the connectivity message.
                val code = (e as? HttpException)?.code()
                val msg = when (code) {
                    403 -> "Подписаться можно только в эфире"
                    401 -> "Войдите заново"
                    else -> "Нет подключения к серверу"
                }
                _ui.value = _ui.value.copy(error = msg, followBusy = false)
            }
        }
    }

    fun loadFollowers() {
        // A second call while a load is pending is dropped rather than queued; on failure the
        // previous follower list is kept.
        if (_ui.value.followersLoading) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(followersLoading = true)
            try {
                val list = api.broadcastFollowers()
                _ui.value = _ui.value.copy(followers = list.followers, followersLoading = false)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(followersLoading = false)
            }
        }
    }

    fun attachLocalPreview(renderer: SurfaceViewRenderer?) {
        if (renderer == null) return
        val track = rtc.hostLocalVideoTrack
        if (track != null) {
            // Errors from addSink are swallowed so a preview failure does not affect the
            // broadcast.
            try {
                track.addSink(renderer)
            } catch (e: Exception) {
            }
        }
    }

    fun detachLocalPreview(renderer: SurfaceViewRenderer?) {
        if (renderer == null) return
        try {
            rtc.hostLocalVideoTrack?.removeSink(renderer)
        } catch (e: Exception) {
        }
    }

    // A blank speaker means the host's own stream.
    fun attachWatchRenderer(renderer: SurfaceViewRenderer?, speaker: String = "") {
        // If neither a speaker nor a host token is known, there is nothing to attach to.
        val token = speaker.ifBlank { _ui.value.hostToken }
        if (token.isBlank()) return
        rtc.attachWatchRenderer(renderer, token)
    }

    fun detachWatchRenderer(renderer: SurfaceViewRenderer?, speaker: String = "") {
        if (renderer == null) return
        val token = speaker.ifBlank { _ui.value.hostToken }
        if (token.isBlank()) return
        rtc.detachWatchRenderer(renderer, token)
    }
}
