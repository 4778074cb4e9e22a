/*
 * Lays out three equally wide mode pills in a row. Each pill is selected when uiState.roomMode
 * equals its key, and tapping it switches the mode through vm.setRoomMode.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Три режима с подписями. */
internal class RoomSettingsModeRow(
    private val vm: ru.syvano.app.ui.broadcast.BroadcastViewModel,
    private val uiState: androidx.compose.runtime.State<ru.syvano.app.ui.broadcast.BroadcastViewModel.UiState>,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The compared key and the sent key must be the same string; a roomMode other than
            // live, multi or audio leaves no pill selected. weight(1f) gives each pill a third of
            // the width left after the 8 dp gaps.
            RoomModePill(
                "Live",
                uiState.value.roomMode == "live",
                { vm.setRoomMode("live") },
                Modifier.weight(1f),
            )
            RoomModePill(
                "Мульти",
                uiState.value.roomMode == "multi",
                { vm.setRoomMode("multi") },
                Modifier.weight(1f),
            )
            RoomModePill(
                "Аудио",
                uiState.value.roomMode == "audio",
                { vm.setRoomMode("audio") },
                Modifier.weight(1f),
            )
        }
    }
}
