/*
 * Invoking passes the captured request's from value to onDeclinePair, just as PairRequestAccept
 * does.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.model.PairRequest

internal class PairRequestDecline(
    private val onDeclinePair: (token: String) -> Unit,
    private val req: PairRequest,
) : () -> Unit {
    override fun invoke(): Unit = onDeclinePair(
        req.from,
    )
}
