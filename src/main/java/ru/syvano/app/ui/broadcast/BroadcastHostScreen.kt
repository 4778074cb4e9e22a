package ru.syvano.app.ui.broadcast

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Text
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
import ru.syvano.app.util.CeremonyRecorder
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.goldGlow
import ru.syvano.app.ui.theme.liveRed

/** Экран ведущего: превью/сцена, заявки гостей, подарки, исповеди, чат и управление. */
@Composable
fun BroadcastHostScreen(viewModel: BroadcastViewModel, onBack: () -> Unit, onNavigateToUser: (String) -> Unit) {
    val ui by viewModel.ui.collectAsState()
    val context = LocalContext.current
    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    LaunchedEffect(Unit) { perms.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
    val recorder = remember { CeremonyRecorder(context.applicationContext) }
    var recording by remember { mutableStateOf(recorder.isRecording) }
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.let { recording = recorder.start(r.resultCode, it) }
    }
    BackHandler { viewModel.stopBroadcast() }
    // broadcast-ended (or a failed end without connection) clears hosting.
    LaunchedEffect(ui.hosting) { if (!ui.hosting) onBack() }
    Column(Modifier.fillMaxSize().background(goldBgDeep).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("● LIVE", color = liveRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("👁 ${ui.viewerCount}", color = goldBright, fontSize = 13.sp)
            if (ui.ghostCount > 0) Text("👻 ${ui.ghostCount}", color = goldBright, fontSize = 13.sp)
            if (ui.hunger > 0) Text("${formatNum(ui.hungerDone)} / ${formatNum(ui.hunger)}", color = goldGlow, fontSize = 13.sp)
        }
        if (viewModel.isSeatMode()) SeatGrid(viewModel, ui, true, { }, Modifier.fillMaxWidth().height(320.dp))
        else MainVideo(viewModel, true, Modifier.fillMaxWidth().height(320.dp))
        ui.pendingRequests.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(r.fromName, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f).clickable { onNavigateToUser(r.from) })
                RoomButton("Принять") { viewModel.approveGuest(r.from) }
                RoomButton("Отклонить", false) { viewModel.denyGuest(r.from) }
            }
        }
        ui.giftFeed.takeLast(3).forEach { g ->
            Text("🎁 ${g.fromName}: ${g.gift} ×${g.count}", color = goldGlow, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
        }
        ui.confessions.takeLast(2).forEach { c ->
            Text("🕯 ${c.text}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp))
        }
        if (ui.ceremonyOn) CeremonyPanel(viewModel, ui, recording, onRecordToggle = {
            if (!recording) capture.launch(recorder.captureIntent())
            else { recording = false; recorder.stop()?.let { viewModel.sendCeremonyVideo(it) } }
        }, onOpenUrl = { url ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        })
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            RoomButton(if (ui.hostMicOn) "Микрофон" else "Микрофон выкл", ui.hostMicOn) { viewModel.toggleHostMic() }
            if (!viewModel.isAudio()) {
                RoomButton(if (ui.hostCamOn) "Камера" else "Камера выкл", ui.hostCamOn) { viewModel.toggleHostCam() }
                RoomButton("Сменить камеру") { viewModel.switchHostCamera() }
            }
            RoomButton(if (ui.isRed) "Красная ●" else "Красная", ui.isRed) { viewModel.toggleRed() }
            RoomButton("Завершить", false) { viewModel.stopBroadcast() }
        }
        ChatPanel(viewModel, ui, Modifier.weight(1f))
    }
}
