/*
 * Invoking passes the captured friend's token to onRemove, so there is one handler per friend.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.Friend

internal class FriendRemove(
    private val onRemove: (token: String) -> Unit,
    private val friend: Friend,
) : () -> Unit {
    override fun invoke() = onRemove(friend.token)
}
