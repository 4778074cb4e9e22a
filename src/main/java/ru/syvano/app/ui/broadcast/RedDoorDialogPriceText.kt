/*
 * Shows an ellipsis while ui.redBusy is true and the fixed price label otherwise, drawn in
 * GoldBright as a Text inside a row.
 */
package ru.syvano.app.ui.broadcast

internal class RedDoorDialogPriceText(
    private val ui: ru.syvano.app.ui.broadcast.BroadcastViewModel.UiState,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        androidx.compose.material3.Text(
            text = if (ui.redBusy) "…" else "За 20000",
            color = ru.syvano.app.ui.theme.GoldBright,
        )
    }
}
