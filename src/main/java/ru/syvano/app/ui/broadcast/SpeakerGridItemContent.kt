/*
 * Renders one lazy-grid cell from a seat list. A null entry becomes an empty seat whose click
 * reports its index. A filled entry becomes an audio seat or a video tile, depending on the audio
 * flag. The kick and moderation permissions passed in are narrowed per seat, so host seats and the
 * user's own seat get neither.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SpeakerGridItemContent(
    private val items: List<Seat?>,
    private val onEmptySlotClick: (Int) -> Unit,
    private val audio: Boolean,
    private val isHostScreen: Boolean,
    private val ui: BroadcastViewModel.UiState,
    private val canKick: Boolean,
    private val onKick: (String) -> Unit,
    private val canMute: Boolean,
    private val onMute: (String, String) -> Unit,
    private val vm: BroadcastViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val s = items[index]
        if (s == null) {
            EmptySeat({ onEmptySlotClick(index) })
        } else {
            if (audio) {
                // On the host screen this follows s.isHost, elsewhere s.isSelf. It chooses the
                // voice-level fallback and blocks kick and moderation for that seat.
                val isHost = if (isHostScreen) s.isHost else s.isSelf
                // Looks up the seat's token first, then the "self" level for the isHost seat, then
                // 0. Above 0.02 counts as speaking, so 0.05 speaks and 0.01 does not.
                val level = ui.voiceLevels[s.token]
                    ?: (if (isHost) ui.voiceLevels["self"] else null)
                    ?: 0f
                // A blank seat token is replaced by ui.myToken. Mic state comes from the shared
                // ui.guestMicOn, not from the seat.
                AudioSeat(
                    s, s.token.ifBlank { ui.myToken },
                    canKick = canKick && !s.isHost && !isHost,
                    onKick = { onKick(s.token) },
                    micOn = ui.guestMicOn,
                    speaking = level > 0.02f,
                    canModerate = canMute && !s.isHost && !isHost,
                    onToggleMic = { onMute(s.token, "mic") },
                )
            } else {
                // Kick and moderation here exclude s.isSelf directly, whatever screen is shown.
                // Mic and camera states are shared ui values, and the toggles send "mic" or "cam"
                // with the seat token.
                SpeakerTile(
                    vm, s,
                    isHost = if (isHostScreen) s.isHost else s.isSelf,
                    canKick = canKick && !s.isHost && !s.isSelf,
                    onKick = { onKick(s.token) },
                    micOn = ui.guestMicOn,
                    camOn = ui.guestCamOn,
                    canModerate = canMute && !s.isHost && !s.isSelf,
                    onToggleMic = { onMute(s.token, "mic") },
                    onToggleCam = { onMute(s.token, "cam") },
                )
            }
        }
    }
}
