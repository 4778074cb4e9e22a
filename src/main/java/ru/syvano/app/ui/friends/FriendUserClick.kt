/*
 * Invoking passes the captured friend's token to onUserClick, so there is one handler per friend.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.Friend

internal class FriendUserClick(
    private val onUserClick: (token: String) -> Unit,
    private val friend: Friend,
) : () -> Unit {
    override fun invoke() = onUserClick(friend.token)
}
