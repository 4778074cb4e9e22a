/*
 * Edits the host's room: mode, name, cover, background, donation form and the chosen room
 * "angels", then saves. `loadHostData()` fills the state when the screen enters composition. Every
 * field writes straight to the view model, and `saveRoom()` submits the result. The mode row and
 * donation form are separate helper objects, built once per view model and given the `State`
 * itself, so they read current values when they compose. The file also holds the background
 * thumbnail and mode pill used by those helpers.
 */
package ru.syvano.app.ui.broadcast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import ru.syvano.app.R
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.goldAccent
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright

/** Настройки комнаты ведущего для выбранного режима. */
@Composable
fun RoomSettingsScreen(model: BroadcastViewModel, onBack: () -> Unit) {
    // The `State` object is kept, not just its value, because the helpers below take it; `ui` is
    // only this composition's snapshot.
    val state = model.ui.collectAsState()
    val ui = state.value
    // Host data is loaded once each time the screen enters composition.
    LaunchedEffect(Unit) { model.loadHostData() }
    // The picker returns null when the user cancels, and then the cover is left unchanged.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // content:// URIs are uploaded by saveRoom.
        if (uri != null) model.setRoomCover(uri.toString())
    }
    // `remember(model)` builds each helper once per view model. They hold `state` rather than
    // `ui`, so they never render a stale snapshot.
    val modeRow = remember(model) { RoomSettingsModeRow(model, state) }
    val donation = remember(model) { RoomSettingsDonationForm(model, state) }
    Column(Modifier.fillMaxSize().background(goldBgDeep).statusBarsPadding()) {
        iOSNavHeader(title = "Моя комната", onBack = onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { RoomSettingsProfileItem(state) }
            item { with(modeRow) { invoke() } }
            item {
                // Each keystroke goes straight to `setRoomName`, and the field shows the value
                // stored in the view model.
                OutlinedTextField(
                    ui.roomName, { model.setRoomName(it) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("Название комнаты") },
                )
            }
            item {
                // Tapping the cover area opens the system picker limited to images.
                Box(
                    Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .border(1.dp, goldBright.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                        .clickable { pickCover.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                    // An empty `roomCover` shows the placeholder text instead of an image.
                    if (ui.roomCover.isNotEmpty()) AsyncImage(ui.roomCover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else Text("Выбрать обложку", color = goldBright, fontSize = 13.sp)
                }
            }
            item { RoomSettingsBackgroundItem(model, state) }
            item { with(donation) { invoke() } }
            item { Text("Ангелы комнаты", color = goldBright, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            // Room souls are keyed by token.
            items(ui.souls.size, key = { ui.souls[it].token }) { i ->
                val s = ui.souls[i]
                // A null nickname is shown as "Пользователь" in both the avatar and the row text.
                val nick = s.nickname ?: "Пользователь"
                // A row counts as chosen while its token is in `roomAngels`.
                val chosen = s.token in ui.roomAngels
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(if (chosen) goldBright.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.25f))
                        .clickable { model.toggleAngel(s.token) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(token = s.token, hasRing = s.hasAvatar, name = nick, size = 32.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(nick, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    if (chosen) Text("✕", color = goldBright, fontSize = 14.sp,
                        modifier = Modifier.clickable { model.removeAngel(s.token) }.padding(4.dp))
                }
            }
            item {
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Brush.linearGradient(listOf(goldBright, goldAccent)))
                        .clickable { model.saveRoom() }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is replaced by a spinner while `roomSaving` is true.
                    if (ui.roomSaving) CircularProgressIndicator(Modifier.size(18.dp), color = goldBgDeep, strokeWidth = 2.dp)
                    else Text("Сохранить", color = goldBgDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // The error is shown under the save button and has no tap-to-clear here.
                ui.error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
            }
        }
    }
}

/** Превью фона комнаты. */
@Composable
fun RoomBgThumb(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The selected thumbnail gets a thicker gold border and gold label.
    Column(
        modifier.clip(RoundedCornerShape(12.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) goldBright else Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the label "Официальный" picks the official drawable; every other label shows the
        // standard one.
        Image(
            painterResource(if (label == "Официальный") R.drawable.bg_official else R.drawable.bg_standart), null,
            Modifier.fillMaxWidth().height(90.dp), contentScale = ContentScale.Crop,
        )
        Text(label, color = if (selected) goldBright else Color.White, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
    }
}

/** Переключатель режима комнаты. */
@Composable
fun RoomModePill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The unselected state uses a two-stop gradient of one colour, so both branches pass a `Brush`
    // to `background`.
    Box(
        modifier.clip(RoundedCornerShape(20.dp))
            .background(if (selected) Brush.linearGradient(listOf(goldBright, goldAccent)) else Brush.linearGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Black.copy(alpha = 0.35f))))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (selected) goldBgDeep else goldBright, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
