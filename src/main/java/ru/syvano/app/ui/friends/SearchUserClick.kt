/*
 * Invoking passes the captured search user's token to onUserClick.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.SearchUser

internal class SearchUserClick(
    private val onUserClick: (token: String) -> Unit,
    private val user: SearchUser,
) : () -> Unit {
    override fun invoke() = onUserClick(user.token)
}
