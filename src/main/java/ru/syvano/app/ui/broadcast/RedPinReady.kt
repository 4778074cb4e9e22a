package ru.syvano.app.ui.broadcast

// Waits up to 10 s for the socket to become ready.
internal class RedPinReady(private val viewModel: BroadcastViewModel) {

    /**
     * Returns false when the socket is not ready within 10000 ms.
     */
    suspend operator fun invoke(): Boolean = viewModel.ws.ensureWsReady(10000L)
}
