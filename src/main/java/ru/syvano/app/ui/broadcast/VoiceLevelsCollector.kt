package ru.syvano.app.ui.broadcast

import kotlinx.coroutines.flow.FlowCollector

// Copies the latest audio level map into the UI state.
internal class VoiceLevelsCollector(private val viewModel: BroadcastViewModel) : FlowCollector<Map<String, Float>> {

    /**
     * Called for each emitted map; an empty map clears every level.
     */
    override suspend fun emit(map: Map<String, Float>) {
        // The map replaces the previous one whole; entries are not merged.
        viewModel._ui.value = viewModel._ui.value.copy(voiceLevels = map)
    }
}
