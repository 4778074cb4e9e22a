/*
 * Draws a 24dp speakerphone icon that follows the speaker flag in the WebRTC state.
 */
package ru.syvano.app.ui.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.textPrimary
import ru.syvano.app.webrtc.WebRTCState

/** Иконка спикера (громкая связь). Показывает volume_up если ВКЛ,
 *  volume_off если ВЫКЛ. */
@Composable
internal fun SpeakerToggleIcon(webRtcState: State<WebRTCState>) {
    // Both the icon and its tint depend on isSpeakerOn. When it is on, the icon is VolumeUp tinted
    // bgMain; when it is off, VolumeOff tinted textPrimary. Reading State.value here makes the
    // icon recompose when that state changes.
    Icon(
        imageVector = if (webRtcState.value.isSpeakerOn) Icons.Default.VolumeUp
                      else Icons.Default.VolumeOff,
        contentDescription = "Громкая связь",
        modifier = Modifier.size(24.dp),
        tint = if (webRtcState.value.isSpeakerOn) bgMain else textPrimary
    )
}
