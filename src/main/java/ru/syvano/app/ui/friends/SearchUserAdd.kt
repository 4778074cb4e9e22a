/*
 * Invoking passes the captured search user's token to onAdd.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.SearchUser

internal class SearchUserAdd(
    private val onAdd: (token: String) -> Unit,
    private val user: SearchUser,
) : () -> Unit {
    override fun invoke(): Unit = onAdd(
        user.token,
    )
}
