package ru.syvano.app.ui.broadcast

import kotlinx.coroutines.flow.FlowCollector

// Copies each non-null string into the UI state; nulls are ignored.
internal class NullableStringCollector(private val viewModel: BroadcastViewModel) : FlowCollector<String?> {

    /**
     * A null leaves the previous message in place rather than clearing it.
     */
    override suspend fun emit(s: String?) {
        if (s != null) {
            viewModel._ui.value = viewModel._ui.value.copy(message = s)
        }
    }
}
