/*
 * Renders the contact row at one index of a lazy list. It reads the contact, then looks up its
 * match and invite status in FriendsState by normalized number. It then hands ContactItem the
 * row's data plus three remembered click handlers.
 */
package ru.syvano.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.syvano.app.data.contacts.PhoneContact

internal class ContactsTabItemContent(
    private val items: List<PhoneContact>,
    private val state: FriendsState,
    private val onUserClick: (token: String) -> Unit,
    private val onAdd: (token: String) -> Unit,
    private val showInviteConfirm: MutableState<PhoneContact?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Null when nothing is matched for this normalized number, in which case the add and click
        // handlers do nothing.
        val match = state.matched[c.normalized]
        val invited = c.normalized in state.invited
        val remainingInvites = state.remainingInvites
        val isOfficial = state.isOfficialUser
        // Keying remember on both match and callback keeps one handler instance across
        // recompositions until either changes.
        val onClickLambda = remember(match, onUserClick) {
            ContactMatchClick(match, onUserClick)
        }
        val onAddLambda = remember(match, onAdd) { ContactMatchAdd(match, onAdd) }
        // Keyed only on the contact, so each contact keeps the same invite handler across
        // recompositions.
        val onInviteClickLambda = remember(c) {
            ContactInviteClick(c, showInviteConfirm)
        }
        ContactItem(
            contact = c,
            match = match,
            invited = invited,
            remainingInvites = remainingInvites,
            isOfficialUser = isOfficial,
            onClick = onClickLambda,
            onAdd = onAddLambda,
            onInvite = onInviteClickLambda,
        )
    }
}
