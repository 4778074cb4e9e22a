/*
 * Invoking forwards the captured match's token to onAdd.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.ContactMatch

internal class ContactMatchAdd(
    private val match: ContactMatch?,
    private val onAdd: (token: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A contact without a match makes this click a no-op.
        if (match != null) onAdd(match.token)
    }
}
