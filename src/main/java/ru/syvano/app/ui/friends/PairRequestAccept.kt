/*
 * Invoking passes the captured request's from value to onAcceptPair.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.PairRequest

internal class PairRequestAccept(
    private val onAcceptPair: (token: String) -> Unit,
    private val req: PairRequest,
) : () -> Unit {
    override fun invoke() = onAcceptPair(req.from)
}
