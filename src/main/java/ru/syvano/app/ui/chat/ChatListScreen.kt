package ru.syvano.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.ChatSession
import ru.syvano.app.data.model.pairDisplayName
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSLargeTitle
import ru.syvano.app.ui.theme.OnlineGreen
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBgDeep
import ru.syvano.app.ui.theme.textPrimary
import ru.syvano.app.ui.theme.textSecondary

/** The last message as the list shows it: whispers and closed capsules keep their secret. */
private fun preview(last: ChatMessage?, myToken: String): String {
    if (last == null) return ""
    val f = last.file
    val body = when {
        last.deleted -> "Сообщение удалено"
        last.whisper -> "Шёпот…"
        last.sealedUntil > System.currentTimeMillis() -> "Капсула…"
        last.text.isNotEmpty() -> last.text
        f?.isImage == true -> "Фото"
        f?.isAudio == true -> "Голосовое сообщение"
        f != null -> f.name
        else -> ""
    }
    return if (last.isFromMe(myToken)) "Вы: $body" else body
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SessionRow(s: ChatSession, myToken: String, onClick: () -> Unit, onAvatar: () -> Unit, onTogglePin: () -> Unit) {
    val name = if (s.token == "admin") "Поддержка" else pairDisplayName(s.pairNick, s.nickname, s.fio)
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = { menuOpen = true })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.clickable(onClick = onAvatar)) {
                Avatar(s.token, s.hasAvatar, name, 52.dp)
                if (s.online) {
                    Box(Modifier.align(Alignment.BottomEnd).size(13.dp).clip(CircleShape).background(OnlineGreen).border(2.dp, bgMain, CircleShape))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(preview(s.last, myToken), color = textSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (s.pinned) Icon(Icons.Default.PushPin, contentDescription = "Закреплён", tint = gold, modifier = Modifier.size(16.dp))
            if (s.unread > 0) {
                Spacer(Modifier.width(6.dp))
                Box(Modifier.clip(CircleShape).background(gold).padding(horizontal = 7.dp, vertical = 2.dp)) {
                    Text("${s.unread}", color = goldBgDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(if (s.pinned) "Открепить" else "Закрепить") },
                onClick = { menuOpen = false; onTogglePin() },
            )
        }
    }
}

@Composable
fun ChatListScreen(
    onChatClick: (String) -> Unit,
    onUserClick: (String) -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    val state by viewModel.listState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadSessions() }
    Column(Modifier.fillMaxSize()) {
        iOSLargeTitle("Чаты")
        state.error?.let {
            Text(
                it, color = errorRed, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.clearListError() }.padding(horizontal = 20.dp, vertical = 6.dp),
            )
        }
        when {
            state.isLoading && state.sessions.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = gold)
            }
            state.sessions.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Пока нет чатов", color = textSecondary)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(state.sessions, key = { it.token }) { s ->
                    SessionRow(
                        s, state.myToken,
                        onClick = { onChatClick(s.token) },
                        onAvatar = { if (s.token != "admin") onUserClick(s.token) else onChatClick(s.token) },
                        onTogglePin = { viewModel.toggleDialogPin(s.token, s.pinned) },
                    )
                }
            }
        }
    }
}
