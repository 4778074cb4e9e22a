/*
 * Lists the account's sessions from ProfileViewModel's state and lets the user trigger a sync or
 * remove other sessions. Opening the screen asks the view model to load devices once. After that,
 * the list redraws from state.devices whenever the view model emits. Each row decides whether it
 * stands for this device from the server's current flag or from a fingerprint match against
 * localDeviceId. Only rows that are not this device get the remove button.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.ui.components.GroupHeader
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.components.iOSGroup
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary
import ru.syvano.app.ui.theme.textSecondary

/** The account's signed-in devices; every device but this one can be signed out. */
@Composable
fun DevicesScreen(
    onBack: () -> Unit = {},
    viewModel: ProfileViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition. Leaving the screen and coming back loads again.
    LaunchedEffect(Unit) { viewModel.loadDevices() }

    Column(Modifier.fillMaxSize()) {
        iOSNavHeader("Устройства", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            iOSGroup {
                // This screen does not reload the device list after a sync; any refresh has to
                // come from the view model's state.
                iOSCell(Icons.Default.Sync, "Синхронизировать", "Передать данные на другие устройства", gold, false,
                    onClick = { viewModel.syncDevices() }, false)
            }
            GroupHeader("Активные сеансы")
            iOSGroup {
                // The empty message sits inside the same group. With no devices the loop below
                // draws nothing, so only the message appears.
                if (state.devices.isEmpty()) {
                    Text("Нет данных об устройствах", color = textMuted, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                }
                state.devices.forEachIndexed { i, d ->
                    if (i > 0) iOSDivider()
                    // Either signal marks this device. The fingerprint check is skipped when
                    // localDeviceId is null, so a null id never matches a device whose fingerprint
                    // is also null.
                    val isThis = d.current || (state.localDeviceId != null && d.fingerprint == state.localDeviceId)
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.PhoneAndroid, null, tint = gold, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            // A blank user-agent string falls back to a generic label.
                            Text(d.ua.ifBlank { "Устройство" }, color = textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Joins the IP and the first 10 characters of createdAt, dropping
                            // blank parts. With one part present there is no stray " · ". A blank
                            // IP and a null createdAt give an empty line.
                            Text(listOf(d.ip, d.createdAt?.take(10) ?: "").filter { it.isNotBlank() }.joinToString(" · "),
                                color = textSecondary, fontSize = 12.sp)
                            if (isThis) Text("Это устройство", color = gold, fontSize = 12.sp)
                        }
                        if (!isThis) {
                            // Removal goes by session id, not by fingerprint. The current device
                            // never gets this button, so its own session cannot be removed from
                            // here.
                            TextButton(onClick = { viewModel.removeDevice(d.sid) }) { Text("Отключить", color = errorRed) }
                        }
                    }
                }
            }
        }
    }
}
