/*
 * Draws one viewer's row from a shared list and an index, inside a lazy list item scope. It reads
 * the viewer at that index and derives a display nickname, which both the avatar and the bold
 * title use. It then lays out the avatar, a text column with the last visit, and a trailing ball
 * and counter in one rounded, bordered row.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import ru.syvano.app.data.model.Viewer
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.theme.glassBorder
import ru.syvano.app.ui.theme.glassBrush
import ru.syvano.app.ui.theme.goldBright

// One viewer row in the souls list: avatar, nickname, last visit and sins count.
@Composable
internal fun LazyItemScope.SoulItemContent(items: List<Viewer>, index: Int) {
                        // The index must be within the bounds of items, or this lookup throws
                        // IndexOutOfBoundsException.
                        val v = items[index]
                        // A null, empty or whitespace-only nickname falls back to "Пользователь".
                        // For example, "  " shows the placeholder.
                        val nick = v.nickname?.takeIf { n -> n.isNotBlank() } ?: "Пользователь"
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp)).background(glassBrush)
                                .border(1.dp, glassBorder, RoundedCornerShape(14.dp))
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically) {
                            Avatar(token = v.token, hasRing = v.hasAvatar, name = nick, size = 40.dp)
                            Spacer(Modifier.width(10.dp))
                            // weight(1f) gives the text column all the width left over, so the
                            // ball and counter stay at the right edge.
                            Column(Modifier.weight(1f)) {
                                // Long names are cut to one line and end with an ellipsis.
                                Text(nick, color = Color.White, fontWeight = FontWeight.Bold,
                                    fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // viewedAt is used as epoch milliseconds. Zero or a negative value
                                // shows "ещё не заходил" instead of a formatted date.
                                Text(
                                    if (v.viewedAt > 0L) "был: " + lastVisitFmt.format(Date(v.viewedAt))
                                    else "ещё не заходил",
                                    color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                            }
                            BlackSmokeBall(sizeDp = 16.dp)
                            Spacer(Modifier.width(6.dp))
                            Text(sinsText(0), color = goldBright,
                                fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
}
