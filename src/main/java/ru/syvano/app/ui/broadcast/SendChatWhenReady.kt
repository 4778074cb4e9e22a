package ru.syvano.app.ui.broadcast

// Sends a chat message once the socket is ready, preferring the current broadcast id.
internal class SendChatWhenReady(private val viewModel: BroadcastViewModel, private val id: String, private val text: String) {

    /**
     * The text is sent as given; no trimming or empty check happens here.
     */
    suspend operator fun invoke(): Boolean {
        // A false result means nothing was sent.
        if (!viewModel.ws.ensureWsReady(10000L)) return false
        // Read after the wait so a broadcast id set meanwhile is used.
        val currentId = viewModel._ui.value.currentId
        return viewModel.ws.sendBroadcastChat(currentId ?: id, text)
    }
}
