package ru.syvano.app.ui.broadcast

import ru.syvano.app.data.ws.WsEvent

// Pairs a socket event with the flag value read for it.
internal class WsEventFlagPair {

    /**
     * Suspend only so it can serve as a flow transform; it never actually suspends.
     */
    suspend operator fun invoke(event: WsEvent, flag: Boolean): Pair<WsEvent, Boolean> = event to flag
}
