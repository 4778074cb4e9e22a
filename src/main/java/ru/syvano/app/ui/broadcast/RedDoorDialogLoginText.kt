/*
 * Shows an ellipsis while ui.redBusy is true and the PIN login label otherwise, drawn in LiveRed
 * as a Text inside a row.
 */
package ru.syvano.app.ui.broadcast

internal class RedDoorDialogLoginText(
    private val ui: ru.syvano.app.ui.broadcast.BroadcastViewModel.UiState,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        androidx.compose.material3.Text(
            text = if (ui.redBusy) "…" else "Войти по PIN",
            color = ru.syvano.app.ui.theme.LiveRed,
        )
    }
}
