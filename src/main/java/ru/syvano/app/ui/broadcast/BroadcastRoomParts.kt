/*
 * Builds the shared pieces of a broadcast room: the seat list, the seat grid, the full-screen
 * video, the chat panel and the pill button. `seatsOf` turns the UI state into nine seats, which
 * `SeatGrid` lays out as keyed grid items. `MainVideo` creates one WebRTC renderer, attaches it to
 * the view model and detaches and releases it on dispose. `ChatPanel` shows the chat messages and
 * the last error, and sends trimmed input through the view model.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.goldBright

/** Ведущий и 8 гостевых мест (1–8, слот n — место n); null — свободное место. */
internal fun seatsOf(ui: BroadcastViewModel.UiState, hostIsMe: Boolean): List<Seat?> {
    // The host seat falls back to the viewer's own token and nick while `hostToken` or `hostName`
    // is blank, so on the host screen the seat is filled before the host fields arrive.
    val host = Seat(ui.hostToken.ifBlank { ui.myToken }, ui.hostName.ifBlank { ui.myNick }, isHost = true, isSelf = hostIsMe)
    // The result always has 9 entries: index 0 is the host and index i (1–8) is the first guest
    // whose `seat == i`. Guests with a seat number outside 1..8 are not shown, and if two guests
    // share a number only the first is shown. `isSelf` also requires a non-empty `myToken`, so a
    // blank own token never matches a guest with a blank token.
    return listOf<Seat?>(host) + (1..8).map { i ->
        ui.guestList.firstOrNull { it.seat == i }?.let { g ->
            Seat(g.token, g.name, isHost = false, isSelf = g.token == ui.myToken && ui.myToken.isNotEmpty(),
                mutedMic = "mic" in g.muted, mutedCam = "cam" in g.muted)
        }
    }
}

/** Сетка сцены в режимах «мульти» и «аудио». */
@Composable
internal fun SeatGrid(vm: BroadcastViewModel, ui: BroadcastViewModel.UiState, isHostScreen: Boolean, onEmptySlotClick: (Int) -> Unit, modifier: Modifier) {
    // `isHostScreen` is passed as `hostIsMe`, so only the host's own screen marks the host seat as
    // self.
    val seats = seatsOf(ui, isHostScreen)
    // Kicking and muting are both gated by the same `canModerate()` result.
    val content = SpeakerGridItemContent(
        seats, onEmptySlotClick, vm.isAudio(), isHostScreen, ui,
        canKick = vm.canModerate(), onKick = { vm.kickGuest(it) },
        canMute = vm.canModerate(), onMute = { t, k -> vm.muteGuest(t, k) }, vm = vm,
    )
    // Three fixed columns with nine seats give a 3×3 grid.
    LazyVerticalGrid(GridCells.Fixed(3), modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Occupied seats are keyed by token, so a guest's tile keeps its composition when the
        // guest moves to another slot. Free slots and blank tokens are keyed "slot<i>" by
        // position. Every item spans one cell.
        items(
            seats.size,
            key = SpeakerGridItemsKey({ i, s -> s?.token?.ifBlank { null } ?: "slot$i" }, seats),
            span = SpeakerGridItemSpan({ _, _, _ -> GridItemSpan(1) }, seats),
            contentType = SpeakerGridContentType(seats),
        ) { i -> content(this, i) }
    }
}

/** Видео ведущего во весь экран (live). */
@Composable
internal fun MainVideo(vm: BroadcastViewModel, local: Boolean, modifier: Modifier) {
    // The renderer is created inside the `AndroidView` factory, so it is kept in state for the
    // dispose block to find.
    var renderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // The effect restarts when `local` changes. `onDispose` uses the `local` value captured when
    // the effect started, so it calls the detach method that matches the earlier attach.
    DisposableEffect(local) {
        onDispose {
            // The renderer is detached from the view model before `release()`, so the view model
            // no longer holds it once its resources are freed.
            renderer?.let { if (local) vm.detachLocalPreview(it) else vm.detachWatchRenderer(it); it.release() }
        }
    }
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).also { r ->
                r.init(vm.rtc.eglBaseContext, null)
                // Only the viewer's own camera preview is mirrored; the remote stream is shown as
                // received.
                r.setMirror(local)
                // Local mode feeds the renderer from the own preview, otherwise from the watched
                // stream. The matching detach happens in `onDispose` above.
                if (local) vm.attachLocalPreview(r) else vm.attachWatchRenderer(r)
                renderer = r
            }
        },
        modifier = modifier.background(Color.Black),
    )
}

/** Чат эфира с полем ввода. */
@Composable
internal fun ChatPanel(vm: BroadcastViewModel, ui: BroadcastViewModel.UiState, modifier: Modifier) {
    // Input text is kept with `remember`, so it survives recomposition but not leaving the screen.
    var text by remember { mutableStateOf("") }
    val msgs: List<Any?> = ui.chatMessages
    val row = BroadcastChatItemContent(msgs, ui.myToken, msgs)
    Column(modifier) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)) {
            // Items are keyed by list index, so a message's key is its position in `chatMessages`.
            items(
                msgs.size,
                key = BroadcastChatItemKey({ i, _ -> i }, msgs),
                contentType = BroadcastChatContentType(msgs),
            ) { i -> row(this, i) }
        }
        // The error stays visible until it is tapped, which calls `clearError()`.
        ui.error?.let { Text(it, color = errorRed, fontSize = 12.sp, modifier = Modifier.clickable { vm.clearError() }.padding(horizontal = 10.dp)) }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 300 characters, and a longer paste is truncated rather than
            // rejected.
            OutlinedTextField(text, { text = it.take(300) }, Modifier.weight(1f), singleLine = true)
            Spacer(Modifier.width(8.dp))
            Text("➤", color = goldBright, fontSize = 20.sp, modifier = Modifier.clickable {
                // Blank input is not sent and other input is trimmed, so "  hi " sends "hi". The
                // field is cleared only when the callback reports success, so text from a failed
                // send stays for a retry.
                if (text.isNotBlank()) vm.sendChat(text.trim()) { ok -> if (ok) text = "" }
            }.padding(6.dp))
        }
    }
}

/** Кнопка-пилюля панели управления эфиром. */
@Composable
internal fun RoomButton(label: String, active: Boolean = true, onClick: () -> Unit) {
    // Active buttons get a translucent gold background with gold text; inactive ones get a dark
    // background with white text. Both states stay clickable.
    Box(
        Modifier.clip(RoundedCornerShape(18.dp))
            .background(if (active) goldBright.copy(alpha = 0.25f) else Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) { Text(label, color = if (active) goldBright else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
