package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.syvano.app.data.ws.BroadcastChatMsg

// Renders one chat row; the sender is shown when the previous message came from someone else.
internal class BroadcastChatItemContent(
    private val items: List<Any?>,
    private val myToken: String,
    private val messages: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item is not a BroadcastChatMsg.
        val msg = items[index] as BroadcastChatMsg
        BroadcastChatRow(
            msg,
            msg.from == myToken && myToken.isNotEmpty(),
            index == 0 || (messages[index - 1] as BroadcastChatMsg).from != msg.from,
        )
    }
}
