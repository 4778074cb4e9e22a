/*
 * Renders the "about" rows of the settings list: a version cell with fixed text and an update cell
 * whose title and subtitle follow the current UpdateState. Reading updateState.value during
 * composition makes both texts recompose when the state changes. A tap on the update cell asks the
 * view model for a check, except while a check or an update is already running.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Update
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.theme.gold

@Composable
internal fun ColumnScope.SettingsAboutItems(
    updateState: State<UpdateState>,
    viewModel: SettingsViewModel
) {
    // The version text is a literal, so it stays the same unless this string is changed.
    iOSCell(Icons.Default.Info, "Версия", "1.7.21 (139)", gold, false, null, true)
    iOSDivider()
    // The title changes only for Checking; any state not matched below, including Checking and
    // Updating, shows the generic prompt as its subtitle.
    iOSCell(
        Icons.Default.Update,
        title = if (updateState.value is UpdateState.Checking) "Проверка…" else "Проверить обновления",
        subtitle = when (updateState.value) {
            is UpdateState.UpToDate -> "Установлена актуальная версия"
            is UpdateState.Available -> "Доступна новая версия"
            is UpdateState.Error -> "Не удалось проверить обновления"
            else -> "Проверить наличие новой версии"
        },
        accent = gold,
        false,
        onClick = {
            if (updateState.value !is UpdateState.Checking &&
                updateState.value !is UpdateState.Updating) {
                // The guard reads the state at tap time, so taps during Checking or Updating call
                // nothing.
                viewModel.checkForUpdates()
            }
        },
        false
    )
}
