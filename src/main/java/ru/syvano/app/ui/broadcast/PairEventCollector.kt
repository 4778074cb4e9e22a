package ru.syvano.app.ui.broadcast

import kotlinx.coroutines.flow.FlowCollector
import ru.syvano.app.data.ws.WsEvent

// Stores the flag in the UI state, then hands the event to the view model.
internal class PairEventCollector(private val viewModel: BroadcastViewModel) : FlowCollector<Pair<WsEvent, Boolean>> {

    override suspend fun emit(pair: Pair<WsEvent, Boolean>) {
        val event = pair.first
        val booleanValue = pair.second
        // The flag (official status) is written before the event is handled, so the handler
        // reads the updated state.
        viewModel._ui.value = viewModel._ui.value.copy(isOfficial = booleanValue)
        viewModel.handleEvent(event)
    }
}
