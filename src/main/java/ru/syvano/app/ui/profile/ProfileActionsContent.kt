/*
 * Builds the friend, pair and block rows of a profile card, with dividers between them, and sends
 * the profile's token to the matching view-model call when a row is tapped. The response's
 * isFriend, isBlocked and pairWith flags, together with the state's myPairWith, decide which
 * label, icon and action each row shows. Reading state.value here means a change to myPairWith
 * recomposes the pair row.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import ru.syvano.app.data.model.ProfileResponse
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold

/** Card content with the friend, pair and block actions for a user profile. */
@Composable
internal fun ColumnScope.ProfileActionsContent(
    response: ProfileResponse,
    viewModel: UserProfileViewModel,
    token: String,
    state: State<UserProfileState>
) {
    Column {
        // The isFriend flag alone picks the icon, tint, label and handler, so they always agree.
        // For example, when isFriend is true the row is red, reads "Удалить из друзей" and calls
        // removeFriend.
        ProfileActionRow(
            icon = if (response.isFriend) Icons.Default.PersonRemove else Icons.Default.PersonAdd,
            tint = if (response.isFriend) errorRed else gold,
            label = if (response.isFriend) "Удалить из друзей" else "В друзья",
            onClick = {
                if (response.isFriend) {
                    viewModel.removeFriend(token)
                } else {
                    viewModel.addFriend(token)
                }
            }
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        // Breaking is offered only when the current user is paired with this token. A proposal
        // needs both sides to be unpaired. In any other case no pair row is drawn, yet both
        // dividers still render.
        if (state.value.myPairWith == token) {
            ProfileActionRow(
                icon = Icons.Default.HeartBroken,
                tint = errorRed,
                label = "Разорвать пару (по 500)",
                onClick = { viewModel.breakPair(token) }
            )
        } else if (state.value.myPairWith == null && response.pairWith == null) {
            ProfileActionRow(
                icon = Icons.Default.Favorite,
                tint = Color(0xFFFF4D6D),
                label = "Предложить стать парой",
                onClick = { viewModel.proposePair(token) }
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        // The tint stays errorRed in both states, while the label and the handler follow
        // isBlocked.
        ProfileActionRow(
            icon = Icons.Default.Block,
            tint = errorRed,
            label = if (response.isBlocked) "Разблокировать" else "Заблокировать",
            onClick = {
                if (response.isBlocked) {
                    viewModel.unblockUser(token)
                } else {
                    viewModel.blockUser(token)
                }
            }
        )
    }
}
