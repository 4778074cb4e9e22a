/*
 * Draws the friends screen: a header, four tabs (friends, pair requests, search, phone contacts),
 * a pull-to-refresh list for each tab, and dialogs for inviting a contact and for invite errors.
 * FriendsScreen collects the view model's state, keeps the search query, checks or requests the
 * contacts permission on a visit to the contacts tab while no contacts are loaded, and wires the
 * view model's actions into FriendsScreenContent. FriendsScreenContent owns only the selected tab
 * and the contact awaiting invite confirmation; everything else arrives through state and
 * callbacks. Every list row is built on PersonRow, which lays out avatar, name, an optional second
 * line and the row's buttons.
 */
package ru.syvano.app.ui.friends

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import ru.syvano.app.data.contacts.PhoneContact
import ru.syvano.app.data.model.ContactMatch
import ru.syvano.app.data.model.Friend
import ru.syvano.app.data.model.PairRequest
import ru.syvano.app.data.model.SearchUser
import ru.syvano.app.data.model.pairDisplayName
import ru.syvano.app.ui.components.Avatar
import ru.syvano.app.ui.components.iOSInlineHeader
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.textPrimary
import ru.syvano.app.ui.theme.textSecondary

/** A row: avatar, name and a line under it, then its buttons. */
@Composable
private fun PersonRow(
    token: String,
    hasAvatar: Boolean,
    name: String,
    sub: String?,
    onClick: () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Clickable comes before the padding, so the whole row takes the tap; buttons inside actions
    // handle their own taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(token, hasAvatar, name, 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or empty sub drops the second line, leaving the name alone.
            if (!sub.isNullOrEmpty()) Text(sub, color = textSecondary, fontSize = 13.sp, maxLines = 1)
        }
        actions()
    }
}

@Composable
fun FriendItem(friend: Friend, onClick: () -> Unit, onRemove: () -> Unit) {
    // The name comes from pairDisplayName over pair nick, nickname and fio; the second line is "в
    // сети" when online, otherwise the @nickname, or nothing when there is no nickname.
    PersonRow(
        friend.token, friend.hasAvatar, pairDisplayName(friend.pairNick, friend.nickname, friend.fio),
        if (friend.online) "в сети" else friend.nickname?.let { "@$it" }, onClick,
    ) {
        IconButton(onClick = onRemove) { Icon(Icons.Default.PersonRemove, contentDescription = "Удалить из друзей", tint = textSecondary) }
    }
}

@Composable
fun PairRequestItem(request: PairRequest, onClick: () -> Unit, onAccept: () -> Unit, onDecline: () -> Unit) {
    // Requests always pass hasAvatar = false with the sender's token, and a missing name falls
    // back to a generic word.
    PersonRow(request.from, false, request.name ?: "Пользователь", "предлагает пару", onClick) {
        TextButton(onClick = onAccept) { Text("Принять", color = gold) }
        TextButton(onClick = onDecline) { Text("Отклонить", color = textSecondary) }
    }
}

@Composable
fun SearchUserItem(user: SearchUser, onClick: () -> Unit, onAdd: () -> Unit) {
    PersonRow(
        user.token, user.hasAvatar, pairDisplayName(user.pairNick, user.nickname, user.fio),
        user.nickname?.let { "@$it" }, onClick,
    ) {
        // A user who is already a friend gets a label instead of the add button.
        if (user.isFriend) Text("В друзьях", color = textSecondary, fontSize = 13.sp)
        else IconButton(onClick = onAdd) { Icon(Icons.Default.PersonAdd, contentDescription = "Добавить", tint = gold) }
    }
}

/** A phone contact: on Syvano it can be added, otherwise invited (official users have no limit). */
@Composable
fun ContactItem(
    contact: PhoneContact,
    match: ContactMatch?,
    invited: Boolean,
    remainingInvites: Int?,
    isOfficialUser: Boolean,
    onClick: () -> Unit,
    onAdd: () -> Unit,
    onInvite: () -> Unit,
) {
    // With no match the avatar token is empty and hasAvatar is false; the second line prefers the
    // matched @nickname and falls back to the phone number.
    PersonRow(match?.token ?: "", match?.hasAvatar == true, contact.name, match?.nickname?.let { "@$it" } ?: contact.number, onClick) {
        // Branch order matters: self, then friend, then any other match, and only unmatched
        // contacts reach invited or invite.
        when {
            match?.isSelf == true -> Text("Это вы", color = textSecondary, fontSize = 13.sp)
            match?.isFriend == true -> Text("В друзьях", color = textSecondary, fontSize = 13.sp)
            // A blocked match shows no button at all.
            match != null -> if (!match.blocked) IconButton(onClick = onAdd) { Icon(Icons.Default.PersonAdd, contentDescription = "Добавить", tint = gold) }
            // "Приглашён" replaces the invite button. That button is enabled for official users,
            // or when remainingInvites is null or above zero: null counts as 1, so it stays
            // enabled, while 0 disables it.
            invited -> Text("Приглашён", color = textSecondary, fontSize = 13.sp)
            else -> TextButton(onClick = onInvite, enabled = isOfficialUser || (remainingInvites ?: 1) > 0) { Text("Пригласить", color = gold) }
        }
    }
}

/**
 * getValue below throws for a tab with no entry here, so every Tab entry needs a title.
 */
private val TabTitles = mapOf(
    FriendsViewModel.Tab.FRIENDS to "Друзья",
    FriendsViewModel.Tab.REQUESTS to "Запросы",
    FriendsViewModel.Tab.SEARCH to "Поиск",
    FriendsViewModel.Tab.CONTACTS to "Контакты",
)

/** The friends screen without its view model; isRefreshing shows the refresh under way. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreenContent(
    query: String,
    onQueryChange: (String) -> Unit,
    state: FriendsState,
    onTabChange: (FriendsViewModel.Tab) -> Unit,
    onUserClick: (token: String) -> Unit,
    onAdd: (token: String) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onAcceptPair: (token: String) -> Unit,
    onRemove: (token: String) -> Unit,
    isRefreshing: Boolean,
    onDeclinePair: (token: String) -> Unit = {},
    onInvite: (phone: String) -> Unit = {},
    onInviteErrorShown: () -> Unit = {},
) {
    // Saved across configuration changes and starts on FRIENDS; the caller learns of changes only
    // through onTabChange.
    var tab by rememberSaveable { mutableStateOf(FriendsViewModel.Tab.FRIENDS) }
    // Holds the contact whose invite awaits confirmation; null means the dialog is closed.
    val showInviteConfirm = remember { mutableStateOf<PhoneContact?>(null) }
    Column(Modifier.fillMaxSize()) {
        iOSInlineHeader("Друзья", onBack)
        // selectedTabIndex uses the enum ordinal, so the tabs must be drawn in entries order, as
        // the loop below does.
        TabRow(selectedTabIndex = tab.ordinal, containerColor = Color.Transparent, contentColor = gold) {
            FriendsViewModel.Tab.entries.forEach { t ->
                val count = if (t == FriendsViewModel.Tab.REQUESTS && state.pairRequests.isNotEmpty()) " ${state.pairRequests.size}" else ""
                // The local tab is set before onTabChange, so the new tab shows even if the
                // callback does nothing.
                Tab(selected = tab == t, onClick = { tab = t; onTabChange(t) }, text = { Text(TabTitles.getValue(t) + count, fontSize = 13.sp) })
            }
        }
        // The field appears only on the search tab; the query itself lives with the caller, so its
        // text survives tab switches.
        if (tab == FriendsViewModel.Tab.SEARCH) {
            OutlinedTextField(
                query, onQueryChange, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Ник или имя") }, singleLine = true,
            )
        }
        state.error?.let { Text(it, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            // null shows the list, an empty string shows a spinner, and any other text is shown
            // centred as a message.
            val empty: String? = when (tab) {
                // While loading, the friends message is held back, so a first load with no friends
                // shows an empty list instead.
                FriendsViewModel.Tab.FRIENDS -> if (state.friends.isEmpty() && !state.isLoading) "Пока нет друзей" else null
                FriendsViewModel.Tab.REQUESTS -> if (state.pairRequests.isEmpty()) "Нет запросов" else null
                // A spinner while searching; the not-found message appears only for queries of two
                // or more characters, so a one-letter query with no results shows an empty list.
                FriendsViewModel.Tab.SEARCH -> if (state.isSearching) "" else if (query.length >= 2 && state.searchResults.isEmpty()) "Никого не нашли" else null
                // Checked in order: missing permission wins over loading, and loading wins over an
                // empty list.
                FriendsViewModel.Tab.CONTACTS -> when {
                    !state.contactsPermission -> "Нет доступа к контактам"
                    state.contactsLoading -> ""
                    state.contacts.isEmpty() -> "Контактов нет"
                    else -> null
                }
            }
            if (empty != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (empty.isEmpty()) CircularProgressIndicator(color = gold) else Text(empty, color = textSecondary)
                }
            } else LazyColumn(Modifier.fillMaxSize()) {
                when (tab) {
                    FriendsViewModel.Tab.FRIENDS -> {
                        // The row content is built once per list and then called from each item
                        // with its scope and index.
                        val row = FriendItemContent(state.friends, { FriendUserClick(onUserClick, it)() }, { FriendRemove(onRemove, it)() })
                        // The key selector passed in reads each friend's token; lazy list keys
                        // must be unique within a list.
                        items(state.friends.size, key = IndexedItemKey({ f: Friend -> f.token }, state.friends)) { row(this, it) }
                    }
                    FriendsViewModel.Tab.REQUESTS -> {
                        val row = PairRequestItemContent(
                            state.pairRequests, { PairRequestUserClick(onUserClick, it)() },
                            { PairRequestAccept(onAcceptPair, it)() }, { PairRequestDecline(onDeclinePair, it)() },
                        )
                        // Requests are keyed through the selector on their from field.
                        items(state.pairRequests.size, key = IndexedItemKey({ r: PairRequest -> r.from }, state.pairRequests)) { row(this, it) }
                    }
                    FriendsViewModel.Tab.SEARCH -> {
                        val row = SearchUserItemContent(state.searchResults, { SearchUserClick(onUserClick, it)() }, { SearchUserAdd(onAdd, it)() })
                        items(state.searchResults.size, key = IndexedItemKey({ u: SearchUser -> u.token }, state.searchResults)) { row(this, it) }
                    }
                    FriendsViewModel.Tab.CONTACTS -> {
                        // The contacts row gets the whole state and the same confirmation holder
                        // that the dialog below reads.
                        val row = ContactsTabItemContent(state.contacts, state, onUserClick, onAdd, showInviteConfirm)
                        // Contacts have no key, only a content type: the default passed in yields
                        // null for every contact, so all rows share one type.
                        items(state.contacts.size, contentType = ContactsTabContentTypeAt(ContactsTabDefaultContentType, state.contacts)) { row(this, it) }
                    }
                }
            }
        }
    }
    // Drawn outside the Column so it overlays the whole screen; confirm sends c.normalized rather
    // than the displayed number, then closes the dialog.
    showInviteConfirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = { showInviteConfirm.value = null },
            title = { Text("Пригласить ${c.name}?") },
            text = {
                val left = state.remainingInvites
                Text("Придёт SMS на номер ${c.number}." + if (!state.isOfficialUser && left != null) " Осталось приглашений: $left" else "")
            },
            confirmButton = { TextButton(onClick = { onInvite(c.normalized); showInviteConfirm.value = null }) { Text("Пригласить", color = gold) } },
            dismissButton = { TextButton(onClick = { showInviteConfirm.value = null }) { Text("Отмена") } },
        )
    }
    // Shown while state.inviteError is set; both dismiss and OK call onInviteErrorShown, and the
    // dialog stays until the state clears the error.
    state.inviteError?.let {
        AlertDialog(
            onDismissRequest = onInviteErrorShown,
            title = { Text("Не получилось пригласить") },
            text = { Text(it) },
            confirmButton = { TextButton(onClick = onInviteErrorShown) { Text("OK", color = gold) } },
        )
    }
}

@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onUserClick: (String) -> Unit,
    viewModel: FriendsViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Saved across configuration changes and passed down, so the field keeps its text when tabs
    // change.
    var query by rememberSaveable { mutableStateOf("") }
    // The result records the answer and, when granted, loads the contacts straight away.
    val askContacts = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.setContactsPermission(granted)
        if (granted) viewModel.loadContacts(context.contentResolver)
    }
    // Pull-to-refresh reloads friends and pair requests, whatever the tab. isRefreshing counts
    // only when friends are already shown, so a first load with an empty list doesn't show the
    // pull indicator.
    FriendsScreenContent(
        query = query,
        onQueryChange = { query = it; viewModel.search(it) },
        state = state,
        onTabChange = { tab ->
            if (tab == FriendsViewModel.Tab.CONTACTS && state.contacts.isEmpty()) {
                // Acts only while no contacts are loaded: an existing grant loads directly without
                // a system dialog, and otherwise the permission is requested. If the load comes
                // back empty, the next visit to the tab tries again.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    viewModel.setContactsPermission(true)
                    viewModel.loadContacts(context.contentResolver)
                } else {
                    askContacts.launch(Manifest.permission.READ_CONTACTS)
                }
            }
        },
        onUserClick = onUserClick,
        onAdd = viewModel::addFriend,
        onBack = onBack,
        onRefresh = { viewModel.loadFriends(); viewModel.loadPairRequests() },
        onAcceptPair = { viewModel.respondPair(it, true) },
        onRemove = viewModel::removeFriend,
        isRefreshing = state.isLoading && state.friends.isNotEmpty(),
        onDeclinePair = { viewModel.respondPair(it, false) },
        onInvite = viewModel::invite,
        onInviteErrorShown = viewModel::clearInviteError,
    )
}
