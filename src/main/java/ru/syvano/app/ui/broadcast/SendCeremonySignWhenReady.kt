package ru.syvano.app.ui.broadcast

// Sends the ceremony signature once the socket is ready, preferring the current broadcast id.
internal class SendCeremonySignWhenReady(private val viewModel: BroadcastViewModel, private val id: String, private val strokesJson: String) {

    /**
     * The strokes JSON is passed through unparsed; its format is not checked here.
     */
    suspend operator fun invoke(): Boolean {
        // A false result means nothing was sent.
        if (!viewModel.ws.ensureWsReady(10000L)) return false
        // Read after the wait so a broadcast id set meanwhile is used.
        val currentId = viewModel._ui.value.currentId
        return viewModel.ws.sendCeremonySign(currentId ?: id, strokesJson)
    }
}
