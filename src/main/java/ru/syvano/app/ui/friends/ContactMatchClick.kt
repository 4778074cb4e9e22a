/*
 * Invoking forwards the captured match's token to onUserClick.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.ContactMatch

internal class ContactMatchClick(
    private val match: ContactMatch?,
    private val onUserClick: (token: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A null match, or one flagged isSelf, makes the click do nothing.
        if (match != null && !match.isSelf) onUserClick(match.token)
    }
}
