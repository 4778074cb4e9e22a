/*
 * Immutable snapshot of the friends screen: friends, search results, phone contacts with their
 * matches and invitations, and pair requests, each alongside its loading or error flags.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.contacts.PhoneContact
import ru.syvano.app.data.model.ContactMatch
import ru.syvano.app.data.model.Friend
import ru.syvano.app.data.model.PairRequest
import ru.syvano.app.data.model.SearchUser

/**
 * Defaults describe the first render, with isLoading true before any data arrives;
 * remainingInvites stays null until a count is known, so it differs from zero.
 */
data class FriendsState(
    val isLoading: Boolean = true,
    val friends: List<Friend> = emptyList(),
    val searchResults: List<SearchUser> = emptyList(),
    val isSearching: Boolean = false,
    val error: String? = null,
    // Контакты телефона
    val contacts: List<PhoneContact> = emptyList(),
    val contactsLoading: Boolean = false,
    val contactsPermission: Boolean = false,
    val matched: Map<String, ContactMatch> = emptyMap(),
    val invited: Set<String> = emptySet(),
    val remainingInvites: Int? = null,
    val isOfficialUser: Boolean = false,
    val inviteError: String? = null,
    val pairRequests: List<PairRequest> = emptyList()
)
