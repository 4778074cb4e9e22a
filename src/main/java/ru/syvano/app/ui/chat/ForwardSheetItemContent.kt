/*
 * Draws one tappable row of the forward sheet for the session at a given index. The row shows an
 * avatar and a one-line title. Tapping the row passes the session token to onPick.
 */
package ru.syvano.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.syvano.app.data.model.ChatSession
import ru.syvano.app.ui.components.Avatar

internal class ForwardSheetItemContent(
    private val items: List<ChatSession>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // The title uses a non-empty nickname first, then a non-empty fio, and otherwise the fixed
        // placeholder. An empty string is skipped the same as null, so a blank nickname never
        // hides the fio.
        val title = s.nickname?.takeIf { it.isNotEmpty() }
            ?: s.fio?.takeIf { it.isNotEmpty() }
        ?: "Пользователь"
        // clip comes before clickable, so the ripple stays inside the rounded shape. padding comes
        // after clickable, so the touch area also covers the padding.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onPick(s.token) }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(s.token, s.hasAvatar, title, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            // A long title is cut to one line with an ellipsis, so every row keeps the same
            // single-line layout.
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
