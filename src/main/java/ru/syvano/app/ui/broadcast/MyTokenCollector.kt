package ru.syvano.app.ui.broadcast

import kotlinx.coroutines.flow.FlowCollector

// Copies each non-null token into the UI state as my token; nulls are ignored.
internal class MyTokenCollector(private val viewModel: BroadcastViewModel) : FlowCollector<String?> {

    /**
     * A null leaves the previous token in place rather than clearing it.
     */
    override suspend fun emit(token: String?) {
        if (token != null) {
            viewModel._ui.value = viewModel._ui.value.copy(myToken = token)
        }
    }
}
