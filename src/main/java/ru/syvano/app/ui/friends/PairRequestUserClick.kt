/*
 * Invoking hands the captured request's from value to onUserClick.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.PairRequest

internal class PairRequestUserClick(
    private val onUserClick: (token: String) -> Unit,
    private val req: PairRequest,
) : () -> Unit {
    override fun invoke() = onUserClick(req.from)
}
