package ru.syvano.app.ui.broadcast

import ru.syvano.app.data.ws.WsEvent

// Combines a socket event with the latest flag value into a pair.
internal class WsEventFlagPair {

    /**
     * Suspend only so it can serve as a flow combine transform; it never actually suspends.
     */
    suspend operator fun invoke(event: WsEvent, flag: Boolean): Pair<WsEvent, Boolean> = event to flag
}
