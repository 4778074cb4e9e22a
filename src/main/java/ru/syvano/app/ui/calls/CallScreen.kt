/*
 * Renders the full-screen call UI and drives the call's side effects from the caller's CallState
 * and outcome strings plus the WebRTCManager's state flow. Compose effects keyed on those values
 * do four things: start or stop the ringtone and call notification, run the duration timer, and
 * hand SurfaceViewRenderer views to the manager once AndroidView creates them. When a view leaves
 * composition, onRelease takes it back from the manager and frees it. The layout shows a large
 * avatar before connection and a compact header after it, and picks one of three bottom button
 * sets. Most actions are forwarded to callbacks, while speaker and mic also call the manager
 * directly.
 */
package ru.syvano.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer
import ru.syvano.app.service.CallNotifier
import ru.syvano.app.service.CallRingtone
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.theme.BgHover
import ru.syvano.app.ui.theme.BgMain
import ru.syvano.app.ui.theme.ErrorRed
import ru.syvano.app.ui.theme.Gold
import ru.syvano.app.ui.theme.OnlineGreen
import ru.syvano.app.ui.theme.TextMuted
import ru.syvano.app.ui.theme.TextPrimary
import ru.syvano.app.ui.theme.TextSecondary
import ru.syvano.app.webrtc.WebRTCManager
import ru.syvano.app.webrtc.WebRTCState

/**
 * The screen keeps no call state of its own: every decision reads callState, callOutcome,
 * limitReason and the manager's state, and user actions go out through the callbacks. When
 * webRtcManager is null, the state falls back to a remembered default WebRTCState, so the screen
 * still renders and the manager calls below do nothing.
 */
@Composable
fun CallScreen(
    callState: CallState,
    peerToken: String,
    peerName: String = "",
    verified: Boolean = false,
    callType: String = "audio",
    callOutcome: String = "",
    webRtcManager: WebRTCManager? = null,
    onAccept: () -> Unit = {},
    onReject: () -> Unit = {},
    onHangup: () -> Unit = {},
    onFinish: () -> Unit = {},
    onMicToggle: () -> Unit = {},
    onCameraToggle: () -> Unit = {},
    onVideoToggle: () -> Unit = {},
    limitReason: String? = null,
    onLimitDismiss: () -> Unit = {},
) {
    // Подписываемся на состояние WebRTC
    val webrtcState = webRtcManager?.state?.collectAsState() ?: remember { mutableStateOf(WebRTCState()) }
    // Remote video is shown for any call typed "video", and also for an audio call once the remote
    // side enables video; any callType other than "video" counts as audio here.
    val showRemoteVideo = callType == "video" || webrtcState.value.remoteVideoEnabled

    // Таймер длительности
    var seconds by remember { mutableIntStateOf(0) }

    // WebRTC Renderers
    val remoteRenderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val localRenderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // Remembered per manager instance and read by both renderer factories when they create their
    // view; if it is null, the view is left uninitialised and only an error is logged.
    val eglContext = remember(webRtcManager) { webRtcManager?.eglBaseContext }

    // Both flags are required: an incoming call whose CallState is not active gets the outgoing
    // status text and the in-call control row.
    val isIncoming = callState.isIncoming && callState.isActive

    // Обработка звука
    val context = LocalContext.current
    // Used only to tell whether the screen is really in front; it is read once each time the
    // effect below runs, not observed, so a later resume by itself does not cancel the
    // notification.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-runs whenever the incoming flag, the connection or the outcome changes. Example: an
    // unconnected incoming call rings; accepting sets isConnected, the effect restarts, takes the
    // else branch and stops the ringtone; a non-blank outcome silences it the same way.
    LaunchedEffect(isIncoming, webrtcState.value.isConnected, callOutcome) {
        if (isIncoming && !webrtcState.value.isConnected && callOutcome.isBlank()) {
            // Входящий на экране: гасим системный push-колокольчик, играет наш кастомный звонок.
            // В фоне (экран собран, но не виден) уведомление остаётся, как и в MainActivity.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) CallNotifier.cancelCallNotification(context, peerToken)
            CallRingtone.start(context, peerToken)
        } else {
            // Исходящий или уже на связи: останавливаем звонок
            CallRingtone.stop()
            // Убираем уведомление о звонке
            CallNotifier.cancelCallNotification(context, peerToken)
        }
    }

    // Keyed on Unit, so the block runs once when CallScreen enters composition, and the result it
    // returns is disposed only when the screen leaves composition; a new peerToken alone does not
    // re-run it.
    DisposableEffect(Unit) {
        // При уходе с экрана звонка глушим звонок и убираем уведомление звонка
        CallEndDisposer(context, peerToken)
    }

    // Keyed on the connection flag: when it turns true, the loop adds one per one-second delay;
    // when it turns false, the effect restarts, which cancels the running loop, and the counter
    // goes back to 0, so a reconnect restarts the timer from zero.
    LaunchedEffect(webrtcState.value.isConnected) {
        if (!webrtcState.value.isConnected) {
            seconds = 0
            return@LaunchedEffect
        }
        // The loop ends only when this effect's coroutine is cancelled, that is, when isConnected
        // changes or the screen leaves composition.
        while (true) {
            delay(1000)
            seconds++
        }
    }

    // Привязка remoteRenderer к webRtcManager
    LaunchedEffect(remoteRenderer.value) {
        // Runs after the AndroidView factory stores a new view in remoteRenderer; when onRelease
        // resets it to null the effect runs again and the let block is skipped, so detaching is
        // left to onRelease.
        remoteRenderer.value?.let {
            webRtcManager?.attachRemoteRenderer(it)
            android.util.Log.d("CallScreen", "Remote renderer attached")
        }
    }

    // Привязка localRenderer
    LaunchedEffect(localRenderer.value) {
        localRenderer.value?.let {
            // Same pattern for the local preview, which is passed to setupLocalRenderer.
            webRtcManager?.setupLocalRenderer(it)
            android.util.Log.d("CallScreen", "Local renderer setup complete")
        }
    }

    // Форматируем таймер
    val timerText = if (webrtcState.value.isConnected) formatDuration(seconds) else "Вызов..."
    // The first matching branch wins, so a non-blank outcome overrides everything, the timer
    // included. Example: after 75 connected seconds with a blank outcome, the status is "01:15";
    // an active incoming call that has not connected shows the incoming label; an active outgoing
    // call that has not connected shows the calling label.
    val statusText = when {
        callOutcome.isNotBlank() -> callOutcome
        isIncoming && !webrtcState.value.isConnected -> "Входящий звонок..."
        !callState.isActive -> "Вызов..."
        !webrtcState.value.isConnected -> "Вызов..."
        webrtcState.value.isConnected -> timerText
        else -> "Звонок"
    }

    // Children are drawn in order: remote video at the back, the local preview over it, then the
    // text and button column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgMain),
        contentAlignment = Alignment.Center
    ) {
        // ── Удалённое видео на весь экран ────────────
        if (showRemoteVideo) {
            // The factory runs once per view creation and stores the view in remoteRenderer, which
            // triggers the attach effect above; when showRemoteVideo turns false, the view leaves
            // composition and onRelease runs.
            AndroidView(
                factory = { ctx ->
                    val view = SurfaceViewRenderer(ctx)
                    if (eglContext != null) {
                        view.init(eglContext, null)
                    } else {
                        android.util.Log.e("CallScreen", "eglContext is null!")
                    }
                    view.setZOrderMediaOverlay(false)
                    remoteRenderer.value = view
                    view
                },
                modifier = Modifier.fillMaxSize(),
                // Отвязываем и освобождаем renderer при удалении view
                onRelease = { view ->
                    val toRemote = remoteRenderer.value
                    remoteRenderer.value = null
                    if (toRemote != null) {
                        // The state is cleared first, then the view is detached from the manager
                        // and released; any exception from release is swallowed, so disposal goes
                        // on.
                        webRtcManager?.detachRemoteRenderer(toRemote)
                        try { toRemote.release() } catch (e: Exception) {}
                    }
                }
            )
        }

        // ── Локальное видео (своя камера — маленькое окошко сверху-справа) ────────────
        if (webrtcState.value.isCameraOn) {
            // Shown only while the state reports the camera on. The factory raises the view's
            // z-order above the remote surface and sets a rounded outline clip; update invalidates
            // that outline on each update pass so it is recomputed for the current size.
            AndroidView(
                factory = { ctx ->
                    val view = SurfaceViewRenderer(ctx)
                    if (eglContext != null) {
                        view.init(eglContext, null)
                    } else {
                        android.util.Log.e("CallScreen", "eglContext is null for local preview!")
                    }
                    // Ставим z-order выше удалённого видео
                    view.setZOrderMediaOverlay(true)
                    view.setClipToOutline(true)
                    view.outlineProvider = RoundedOutlineProvider()
                    localRenderer.value = view
                    view
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 16.dp, end = 16.dp)
                    .size(100.dp, 140.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, Gold, RoundedCornerShape(16.dp)),
                update = { view ->
                    view.invalidateOutline()
                },
                onRelease = { view ->
                    val toLocal = localRenderer.value
                    localRenderer.value = null
                    if (toLocal != null) {
                        // Mirrors the remote teardown: the state is cleared, the view is removed
                        // from the manager, then released with errors ignored.
                        webRtcManager?.removeLocalRenderer(toLocal)
                        try { toLocal.release() } catch (e: Exception) {}
                    }
                }
            )
        }

        // ── Основной контент ─────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Once connected, the large avatar block gives way to a compact translucent pill with
            // a 36 dp avatar, the name and the status, so more of the video behind it stays
            // visible.
            if (webrtcState.value.isConnected) {
                Row(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(BgHover.copy(alpha = 0.92f))
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With an empty name, the first 8 characters of the token are shown; a shorter
                    // token is used whole.
                    Avatar(peerToken, verified, peerName.ifEmpty { peerToken.take(8) }, size = 36.dp)
                    Column(
                        modifier = Modifier.widthIn(max = 200.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = peerName.ifEmpty { peerToken.take(8) },
                            color = TextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        Text(
                            text = statusText,
                            color = TextMuted,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            } else {
                // Before connection: a 120 dp avatar, the name, a call-type icon and the status,
                // stacked below a fixed top gap.
                Spacer(Modifier.height(52.dp))

                Avatar(
                    token = peerToken,
                    hasRing = verified,
                    name = peerName.ifEmpty { peerToken.take(8) },
                    size = 120.dp
                )

                Spacer(Modifier.height(24.dp))

                Text(
                    text = peerName.ifEmpty { peerToken.take(8) },
                    color = TextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.height(8.dp))

                // A video icon when remote video is shown, otherwise a phone icon.
                Icon(
                    imageVector = if (showRemoteVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Gold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    text = statusText,
                    color = TextSecondary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Takes all remaining height in the column, so the button row below sits at the
            // bottom.
            Spacer(Modifier.weight(1f))

            // The button set is chosen in order: a non-blank outcome shows only a finish button,
            // even for an incoming call; otherwise an incoming call shows reject and accept;
            // otherwise the in-call controls.
            if (callOutcome.isNotBlank()) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    FilledIconButton(
                        onClick = onFinish,
                        modifier = Modifier.size(64.dp),
                        shape = CircleShape,
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = ErrorRed)
                    ) {
                        Icon(Icons.Filled.CallEnd, contentDescription = "Завершить", modifier = Modifier.size(28.dp))
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("Завершить", color = TextMuted, fontSize = 12.sp)
                }
            } else if (isIncoming) {
                // Reject and accept are only forwarded to the callbacks; the ringtone and
                // notification follow through the effect above once the resulting state changes.
                Row(
                    modifier = Modifier.padding(bottom = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        FilledIconButton(
                            onClick = onReject,
                            modifier = Modifier.size(64.dp),
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = ErrorRed)
                        ) {
                            Icon(Icons.Filled.CallEnd, contentDescription = "Отклонить", modifier = Modifier.size(28.dp))
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("Отклонить", color = TextMuted, fontSize = 12.sp)
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        FilledIconButton(
                            onClick = onAccept,
                            modifier = Modifier.size(64.dp),
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = OnlineGreen)
                        ) {
                            Icon(Icons.Filled.Call, contentDescription = "Принять", modifier = Modifier.size(28.dp))
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("Принять", color = TextMuted, fontSize = 12.sp)
                    }
                }
            } else {
                // Speaker, mic and hangup are always present; a fourth button appears only after
                // connection, either to start video or to switch camera, never both, since the two
                // conditions differ only in isCameraOn.
                Row(
                    modifier = Modifier.padding(bottom = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The speaker toggle goes straight to the manager with no callback; the
                        // button turns gold while the state reports the speaker on.
                        FilledIconButton(
                            onClick = { webRtcManager?.toggleSpeakerphone() },
                            modifier = Modifier.size(56.dp),
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = if (webrtcState.value.isSpeakerOn) Gold else BgHover
                            )
                        ) {
                            SpeakerToggleIcon(webrtcState)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Громкая", color = TextMuted, fontSize = 11.sp)
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Toggles the manager's microphone first, then notifies the caller. The
                        // colours run the other way from the speaker's: gold with a MicOff icon
                        // means muted.
                        FilledIconButton(
                            onClick = {
                                webRtcManager?.toggleMicrophone()
                                onMicToggle()
                            },
                            modifier = Modifier.size(56.dp),
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = if (webrtcState.value.isMicOn) BgHover else Gold
                            )
                        ) {
                            Icon(
                                imageVector = if (webrtcState.value.isMicOn) Icons.Filled.Mic else Icons.Filled.MicOff,
                                contentDescription = "Микрофон",
                                modifier = Modifier.size(24.dp),
                                tint = if (webrtcState.value.isMicOn) TextPrimary else BgMain
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Микрофон", color = TextMuted, fontSize = 11.sp)
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Hangup is only forwarded; the video views are torn down by their
                        // onRelease when the caller removes this screen.
                        FilledIconButton(
                            onClick = onHangup,
                            modifier = Modifier.size(56.dp),
                            shape = CircleShape,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = ErrorRed)
                        ) {
                            Icon(Icons.Filled.CallEnd, contentDescription = "Завершить", modifier = Modifier.size(28.dp))
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("Завершить", color = TextMuted, fontSize = 11.sp)
                    }

                    // Offered only while connected with the camera off; the screen does not touch
                    // the manager here and leaves the switch to onVideoToggle.
                    if (webrtcState.value.isConnected && !webrtcState.value.isCameraOn) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            FilledIconButton(
                                onClick = onVideoToggle,
                                modifier = Modifier.size(56.dp),
                                shape = CircleShape,
                                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Gold)
                            ) {
                                Icon(Icons.Filled.Videocam, contentDescription = "Видео", modifier = Modifier.size(24.dp))
                            }
                            Spacer(Modifier.height(4.dp))
                            Text("Видео", color = TextMuted, fontSize = 11.sp)
                        }
                    }

                    // Visible only while connected with the camera on; the switch is left to
                    // onCameraToggle.
                    if (webrtcState.value.isConnected && webrtcState.value.isCameraOn) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            FilledIconButton(
                                onClick = onCameraToggle,
                                modifier = Modifier.size(56.dp),
                                shape = CircleShape,
                                colors = IconButtonDefaults.filledIconButtonColors(containerColor = BgHover)
                            ) {
                                Icon(Icons.Filled.Cameraswitch, contentDescription = "Камера", modifier = Modifier.size(24.dp))
                            }
                            Spacer(Modifier.height(4.dp))
                            Text("Камера", color = TextMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }

    // The dialog stays while limitReason is non-null; both the button and an outside dismiss call
    // onLimitDismiss, so the caller must clear limitReason to close it. "peer" picks the message
    // about the other side's limit; any other value shows the message about the user's own limit.
    if (limitReason != null) {
        val msg = when (limitReason) {
            "peer" -> "У абонента превышен лимит, дождитесь обновления лимита"
            else -> "Ваш лимит 10 минут в день превышен, безлимитные звонки доступны только официальным аккаунтам. Статус покупается за грехи во вкладке «Кошелёк» (Трансляции)."
        }
        AlertDialog(
            onDismissRequest = onLimitDismiss,
            confirmButton = {
                TextButton(onClick = onLimitDismiss) { Text("Понятно") }
            },
            title = { Text("Лимит звонков") },
            text = { Text(msg, color = MaterialTheme.colorScheme.onSurface) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * Minutes are not folded into hours, and each part is padded to at least two digits: 75 gives
 * "01:15", 3725 gives "62:05".
 */
private fun formatDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%02d:%02d".format(m, s)
}
