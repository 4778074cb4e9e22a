/*
 * Renders the room-background picker: a bold heading above two equal-width thumbnails. Each
 * thumbnail is marked selected from ui.value.roomBg and, when tapped, calls vm.setRoomBg with its
 * own key.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Блок выбора фона комнаты: миниатюры стандартного и официального фона.
 */
@Composable
internal fun LazyItemScope.RoomSettingsBackgroundItem(vm: BroadcastViewModel, ui: State<BroadcastViewModel.UiState>) {
    Column(Modifier) {
        Text(
            text = "Фон комнаты",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // weight(1f) on both thumbnails splits the row width evenly after the 10.dp gap between
        // them.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Standard counts as selected for any roomBg other than "official", including an empty
            // or unrecognised value. This way exactly one of the two thumbnails is marked at any
            // time.
            RoomBgThumb(
                "Стандарт",
                ui.value.roomBg != "official",
                { vm.setRoomBg("standart") },
                Modifier.weight(1f)
            )
            RoomBgThumb(
                "Официальный",
                ui.value.roomBg == "official",
                { vm.setRoomBg("official") },
                Modifier.weight(1f)
            )
        }
    }
}
