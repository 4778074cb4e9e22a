/*
 * On entering the call route, it logs the route parameters, then loads peer info for the token and
 * finally flushes with the tag "route", in that order; outgoing and autoAccept are only traced.
 */
package ru.syvano.app.ui.navigation

import ru.syvano.app.ui.calls.CallViewModel

class CallRouteEffect(
    private val model: CallViewModel,
    private val token: String,
    private val outgoing: Boolean,
    private val autoAccept: Boolean,
) {
    suspend operator fun invoke() {
        model.trace("call-route token=$token outgoing=$outgoing autoAccept=$autoAccept")
        model.loadPeerInfo(token)
        model.flush("route")
    }
}
