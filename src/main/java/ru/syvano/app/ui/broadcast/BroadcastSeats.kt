/*
 * Draws the individual seats of the broadcast stage and the chat rows. An empty slot is a square
 * "+" tile, an audio seat is an avatar with a speaking ring, and a video seat is a
 * `SurfaceViewRenderer` tile. Audio and video seats share the private `SeatControls` row for mute
 * indicators and moderator buttons. For the viewer's own seat, the mute indicators come from the
 * local `micOn`/`camOn` flags; for other seats they come from the seat's mute flags.
 * `releaseTileRenderer` undoes a tile's attach and frees its renderer.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer
import ru.syvano.app.data.ws.BroadcastChatMsg
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldGlow

/** Свободное место на сцене. */
@Composable
fun EmptySeat(onClick: () -> Unit) {
    // `aspectRatio(1f)` makes the free slot a square as wide as its grid cell.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp))
            .border(1.dp, goldBright.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text("+", color = goldBright, fontSize = 22.sp) }
}

/** Место в аудио-комнате: аватар, подсветка речи, кнопки ведущего. */
@Composable
fun AudioSeat(
    seat: Seat, token: String, canKick: Boolean, onKick: () -> Unit, micOn: Boolean,
    speaking: Boolean, canModerate: Boolean, onToggleMic: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A transparent 2 dp border is drawn when the user is not speaking, so the avatar keeps
        // the same size when the gold ring appears.
        Box(Modifier.clip(CircleShape).border(2.dp, if (speaking) goldBright else Color.Transparent, CircleShape)) {
            Avatar(token = token, hasRing = true, name = seat.name, size = 56.dp)
        }
        Text(seat.name, color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // For the viewer's own seat the mic indicator is the inverse of the local `micOn`; for
        // others it is the seat's `mutedMic`. Passing null for the camera hides both the camera
        // indicator and the camera button.
        SeatControls(seat, canKick, onKick, canModerate, if (seat.isSelf) !micOn else seat.mutedMic, onToggleMic, null, null)
    }
}

/** Видео-плитка участника сцены. */
@Composable
fun SpeakerTile(
    vm: BroadcastViewModel, seat: Seat, isHost: Boolean, canKick: Boolean, onKick: () -> Unit,
    micOn: Boolean, camOn: Boolean, canModerate: Boolean, onToggleMic: () -> Unit, onToggleCam: () -> Unit,
) {
    val isLocal = seat.isSelf
    // The renderer state is keyed on the seat token, so a different participant in this tile
    // starts with an empty holder.
    val renderer: MutableState<SurfaceViewRenderer?> = remember(seat.token) { mutableStateOf(null) }
    // The effect restarts whenever the seat token changes.
    DisposableEffect(seat.token) { SpeakerTileDisposable(isLocal, vm, seat, renderer) }
    // An aspect ratio of 0.75 makes the tile three units wide by four tall.
    Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                SurfaceViewRenderer(ctx).also { r ->
                    r.init(vm.rtc.eglBaseContext, null)
                    r.setMirror(isLocal)
                    // The own tile shows the local preview. Other participants are attached by
                    // token, and `releaseTileRenderer` detaches them with the same token.
                    if (isLocal) vm.attachLocalPreview(r) else vm.attachGuestTile(r, seat.token)
                    // The renderer is stored so it can be detached and released later.
                    renderer.value = r
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.align(Alignment.BottomStart).padding(6.dp)) {
            // A star is appended to the host's name.
            Text(seat.name + if (isHost) " ★" else "", color = goldGlow, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The viewer's own mic and camera indicators come from the local toggles; for others
            // they come from the seat's mute flags.
            SeatControls(
                seat, canKick, onKick, canModerate,
                if (seat.isSelf) !micOn else seat.mutedMic, onToggleMic,
                if (seat.isSelf) !camOn else seat.mutedCam, onToggleCam,
            )
        }
    }
}

/** Отвязывает и освобождает рендерер плитки. */
internal fun releaseTileRenderer(isLocal: Boolean, vm: BroadcastViewModel, seat: Seat, rendererState: MutableState<SurfaceViewRenderer?>) {
    // Returns without doing anything when no renderer is stored. Because the state is cleared at
    // the end, a second call is also a no-op.
    val r = rendererState.value ?: return
    // The renderer is detached before it is released, using the same local-or-token split as the
    // attach in `SpeakerTile`.
    if (isLocal) vm.detachLocalPreview(r) else vm.detachGuestTile(r, seat.token)
    r.release()
    rendererState.value = null
}

/**
 * Mute indicators are always shown when set. The "mic" and "cam" buttons appear only with
 * `canModerate`, and the kick button only with `canKick`. A null `onToggleCam` leaves out the
 * camera button.
 */
@Composable
private fun SeatControls(
    seat: Seat, canKick: Boolean, onKick: () -> Unit, canModerate: Boolean,
    micOff: Boolean, onToggleMic: () -> Unit, camOff: Boolean?, onToggleCam: (() -> Unit)?,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (micOff) Text("🔇", fontSize = 11.sp)
        // `camOff` is nullable, so the comparison is `== true`; null (an audio seat) shows no
        // camera indicator.
        if (camOff == true) Text("📷✕", fontSize = 11.sp)
        if (canModerate) {
            Text("mic", color = goldBright, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onToggleMic))
            if (onToggleCam != null) Text("cam", color = goldBright, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onToggleCam))
        }
        if (canKick) Text("✕", color = goldBright, fontSize = 11.sp, modifier = Modifier.clickable(onClick = onKick))
    }
}

/** Строка чата эфира. */
@Composable
fun BroadcastChatRow(msg: BroadcastChatMsg, isMine: Boolean, showSender: Boolean) {
    // The viewer's own messages are aligned right and others' left.
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
        // The sender name is shown only on others' messages, and only when `showSender` is set.
        if (showSender && !isMine) Text(msg.fromName, color = goldBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(
            msg.text, color = Color.White, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.4f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
