/*
 * Renders BlockedListViewModel's state and sends unblock taps back to that view model. The screen
 * chooses one of three bodies from isLoading, error and whether the list is empty: a spinner, a
 * single message, or the scrolling list. Nothing is removed locally, so an unblocked user leaves
 * the list only when the view model emits a list without them.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.components.iOSGroup
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/** The users this account has blocked; a row opens the profile, the button unblocks. */
@Composable
fun BlockedListScreen(
    onBack: () -> Unit = {},
    onOpenUser: (String) -> Unit = {},
    viewModel: BlockedListViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()

    Column(Modifier.fillMaxSize()) {
        iOSNavHeader("Чёрный список", onBack)
        when {
            // The spinner shows only while loading with nothing to display. A reload over an
            // existing list keeps the rows on screen instead.
            state.isLoading && state.blocked.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = goldBright) }
            // Empty and not loading: a non-null error replaces the "list empty" text and turns it
            // red. With a null error the muted fallback text is shown.
            state.blocked.isEmpty() ->
                Text(state.error ?: "Список пуст", color = if (state.error != null) errorRed else textMuted, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().padding(32.dp))
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                iOSGroup {
                    // A divider goes only before rows after the first, so n users get n−1
                    // dividers.
                    state.blocked.forEachIndexed { i, u ->
                        if (i > 0) iOSDivider()
                        // The name falls back from a non-blank nickname, to a non-blank fio, to
                        // the first 8 characters of the token. For example, a nickname of spaces
                        // and a null fio gives the token's first 8 characters, or the whole token
                        // if it is shorter.
                        val name = u.nickname?.takeIf { it.isNotBlank() } ?: u.fio?.takeIf { it.isNotBlank() } ?: u.token.take(8)
                        Row(
                            Modifier.fillMaxWidth().clickable { onOpenUser(u.token) }.padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Avatar(u.token, u.hasAvatar, name, 40.dp)
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) with a single line and an ellipsis keeps a long name from
                            // pushing the unblock button off the row.
                            Text(name, color = textPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f))
                            // Unblocking goes by token, the same key the row uses to open the
                            // profile.
                            TextButton(onClick = { viewModel.unblock(u.token) }) { Text("Разблокировать", color = gold) }
                        }
                    }
                }
            }
        }
    }
}
