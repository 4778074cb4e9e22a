package ru.syvano.app.ui.viewers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textPrimary

/** Who looked at my profile, newest as the server orders them; a row opens that user's profile. */
@Composable
fun ViewersScreen(
    onBack: () -> Unit,
    onUserClick: (String) -> Unit,
    viewModel: ViewersViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val fmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale("ru")) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        iOSNavHeader(title = "Гости профиля", onBack = onBack)
        Box(Modifier.fillMaxSize()) {
            when {
                state.isLoading -> CircularProgressIndicator(color = gold, modifier = Modifier.align(Alignment.Center))
                state.error != null -> Text(state.error!!, color = errorRed, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
                state.viewers.isEmpty() -> Text("Пока никто не заходил", color = textMuted, fontSize = 14.sp, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(state.viewers) { v ->
                        val name = v.nickname ?: v.fio ?: ""
                        Row(
                            Modifier.fillMaxWidth().clickable { onUserClick(v.token) }.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(token = v.token, hasRing = v.hasAvatar, name = name, size = 44.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (v.viewedAt > 0L) Text(fmt.format(Date(v.viewedAt)), color = textMuted, fontSize = 13.sp)
                            }
                        }
                        iOSDivider()
                    }
                }
            }
        }
    }
}
