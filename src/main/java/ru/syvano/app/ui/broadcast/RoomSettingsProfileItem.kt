/*
 * Shows the current user's profile card in room settings: an avatar and a name line built from the
 * nick, token and avatar flag in ui.value, above a fixed owner label. State is only read here;
 * nothing is sent back to the view model.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.glassBrush

/**
 * Блок профиля в настройках комнаты: аватар пользователя, имя и роль.
 */
@Composable
internal fun LazyItemScope.RoomSettingsProfileItem(ui: State<BroadcastViewModel.UiState>) {
    val myName = ui.value.myNick
    // An empty nick falls back to a placeholder so the name line and the avatar never get blank
    // text.
    val displayName = if (myName.isEmpty()) "Пользователь" else myName
    // The same 14.dp rounded shape is used for the clip, the background and the border, so the
    // glass fill and its 1.dp outline follow identical corners.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(glassBrush)
            .border(
                1.dp,
                glassBorder,
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // The avatar gets the token and has-avatar flag straight from state, but the
        // fallback-adjusted name rather than the raw nick, drawn at 40.dp.
        Avatar(
            ui.value.myToken,
            ui.value.myHasAvatar,
            displayName,
            40.dp
        )
        Spacer(Modifier.width(10.dp))
        // Taking the remaining width with weight(1f) bounds the column, so a long name is cut to
        // one line with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The role line is constant text and does not change with state.
            Text(
                text = "Владелец комнаты",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 11.sp
            )
        }
    }
}
