/*
 * Renders the device and data export rows of the settings list. Each tap hands control straight to
 * a callback supplied by the caller, which decides what the action does.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.theme.gold

// ── Section components ────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.SettingsDeviceItems(
    onDevices: () -> Unit,
    onExport: () -> Unit
) {
    // The callback is passed without any guard, so every tap calls onDevices again.
    iOSCell(Icons.Default.Devices, "Устройства", "Управление устройствами", gold, onClick = onDevices)
    iOSDivider()
    // Like onDevices, onExport runs on each tap, even repeated ones.
    iOSCell(Icons.Default.Download, "Экспорт данных", "Скачать копию данных", gold, false, onClick = onExport, false)
}
