/*
 * Shows the viewer's side of a live broadcast: host header, main video or seat grid, recent gifts,
 * optional ceremony panel, gift sheet, action buttons and chat. All state comes from the view
 * model's `ui` flow; the buttons only call view-model methods, and the screen redraws from the
 * updated state. Leaving goes through the view model: back or "✕" calls `leave()`, and the effect
 * on `ui.watching` then calls `onBack`. The confession dialog's text is local state, and a null
 * value means the dialog is closed.
 */
package ru.syvano.app.ui.broadcast

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldGlow

/** Экран зрителя: видео/сцена, гость, подарки, подписка, исповедь, призрак и чат. */
@Composable
fun BroadcastWatchScreen(viewModel: BroadcastViewModel, onBack: () -> Unit, onNavigateToUser: (String) -> Unit) {
    // `collectAsState` redraws the screen on every new `UiState` emitted by the view model.
    val ui by viewModel.ui.collectAsState()
    val context = LocalContext.current
    var confession by remember { mutableStateOf<String?>(null) }
    // The `Unit` key loads the follow state once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadFollowState() }
    // Back does not call `onBack` directly; `leave()` clears `watching`, and the effect below then
    // navigates.
    BackHandler { viewModel.leave() }
    // The host ending the broadcast (or leave()) clears watching.
    LaunchedEffect(ui.watching) { if (!ui.watching) onBack() }
    Column(Modifier.fillMaxSize().background(goldBgDeep).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Tapping the host name opens the host's profile by `hostToken`.
            Text(ui.hostName, color = goldGlow, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).clickable { onNavigateToUser(ui.hostToken) })
            Text("👁 ${ui.viewerCount}", color = goldBright, fontSize = 13.sp)
            Text("✕", color = goldBright, fontSize = 16.sp, modifier = Modifier.clickable { viewModel.leave() })
        }
        // In seat mode the grid is drawn as a viewer (`isHostScreen = false`), and tapping a free
        // slot requests that seat number. Otherwise the remote stream is shown (`local = false`).
        if (viewModel.isSeatMode()) SeatGrid(viewModel, ui, false, { i -> viewModel.takeSeat(i) }, Modifier.fillMaxWidth().height(320.dp))
        else MainVideo(viewModel, false, Modifier.fillMaxWidth().height(320.dp))
        // Only the three newest gift entries are shown.
        ui.giftFeed.takeLast(3).forEach { g ->
            Text("🎁 ${g.fromName}: ${g.gift} ×${g.count}", color = goldGlow, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
        }
        // Ceremony links are opened with a generic `ACTION_VIEW` intent.
        if (ui.ceremonyOn) CeremonyPanel(viewModel, ui, onOpenUrl = { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        })
        if (ui.showGiftSheet) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(sinsText(ui.balance), color = goldBright, fontSize = 12.sp)
            // Each catalog entry is a button that sends that gift's id.
            ui.giftCatalog.forEach { g -> RoomButton("${g.name} · ${g.price}") { viewModel.sendGift(g.id) } }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A seated guest gets mic, camera and leave controls; any other viewer gets a single
            // request button, which is drawn inactive after the request.
            if (viewModel.isSeatMode()) when {
                ui.amGuest -> {
                    RoomButton(if (ui.guestMicOn) "Микрофон" else "Микрофон выкл", ui.guestMicOn) { viewModel.toggleGuestMic() }
                    // The camera toggle is hidden in audio rooms.
                    if (!viewModel.isAudio()) RoomButton(if (ui.guestCamOn) "Камера" else "Камера выкл", ui.guestCamOn) { viewModel.toggleGuestCam() }
                    RoomButton("Уйти со сцены", false) { viewModel.leaveGuest() }
                }
                else -> RoomButton(if (ui.guestRequested) "Заявка отправлена" else "На сцену", !ui.guestRequested) { viewModel.requestGuest() }
            }
            RoomButton("Подарок", ui.showGiftSheet) { viewModel.toggleGiftSheet() }
            RoomButton(if (ui.isFollowing) "Вы подписаны" else "Подписаться", ui.isFollowing) { viewModel.toggleFollow() }
            // Setting the text to "" opens the dialog with an empty field.
            RoomButton("Исповедь") { confession = "" }
            // The same button enters or leaves ghost mode, depending on the current `ghostMode`.
            RoomButton(if (ui.ghostMode) "Выйти из призрака" else "Призрак", ui.ghostMode) {
                if (ui.ghostMode) viewModel.ghostLeave() else viewModel.switchToGhost()
            }
        }
        // The chat takes all vertical space left after the fixed-height parts above it.
        ChatPanel(viewModel, ui, Modifier.weight(1f))
    }
    // The dialog is shown only while `confession` is non-null.
    confession?.let { text ->
        AlertDialog(
            onDismissRequest = { confession = null },
            containerColor = goldBgDeep,
            title = { Text("Исповедь", color = goldGlow) },
            text = { OutlinedTextField(text, { confession = it.take(500) }) },
            confirmButton = {
                TextButton(onClick = { viewModel.sendConfession(text); confession = null }, enabled = !ui.confessBusy) {
                    Text("Отправить", color = goldBright)
                }
            },
            dismissButton = { TextButton(onClick = { confession = null }) { Text("Отмена", color = Color.White) } },
        )
    }
}
