/*
 * Renders the appearance rows for theme and background. Each row shows the current setting as its
 * subtitle, and a tap only sets the matching dialog flag to true. The caller owns those
 * MutableState flags, so showing and closing the dialogs is left to whatever reads them.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.theme.BackgroundSettings
import ru.syvano.app.ui.theme.ThemeManager
import ru.syvano.app.ui.theme.gold

@Composable
internal fun ColumnScope.SettingsAppearanceItems(
    themeModeState: State<ThemeManager.ThemeMode>,
    showThemeDialog: MutableState<Boolean>,
    bgSettingsState: State<BackgroundSettings>,
    showBgDialog: MutableState<Boolean>
) {
    // The subtitle is the label of the current ThemeMode, read again on each recomposition.
    iOSCell(
        Icons.Default.Palette,
        "Тема",
        themeModeState.value.label,
        gold,
        onClick = { showThemeDialog.value = true }
    )
    iOSDivider()
    // backgroundSubtitle turns the current BackgroundSettings into the subtitle text. Tapping
    // while showBgDialog is already true leaves it unchanged.
    iOSCell(
        Icons.Default.Wallpaper,
        "Фон",
        backgroundSubtitle(bgSettingsState.value),
        gold,
        false,
        onClick = { showBgDialog.value = true },
        false
    )
}
