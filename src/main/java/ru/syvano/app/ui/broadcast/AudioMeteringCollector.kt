package ru.syvano.app.ui.broadcast

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector

// Starts audio level tracking while hosting or watching a multi/audio broadcast, stops it otherwise.
internal class AudioMeteringCollector(private val viewModel: BroadcastViewModel) : FlowCollector<BroadcastViewModel.UiState> {

    private var levelsOn = false

    override suspend fun emit(state: BroadcastViewModel.UiState) {
        // Levels are wanted only in "multi" or "audio" mode and only while hosting or watching.
        val levelsWanted = (state.bcastMode == "multi" || state.bcastMode == "audio") &&
            (state.hosting || state.watching)
        // The flag makes start and stop fire once per transition, not on every state
        // emission.
        if (levelsWanted && !levelsOn) {
            levelsOn = true
            // Tracking runs in the view model scope, so it is cancelled with the view model.
            viewModel.rtc.startAudioLevels(viewModel.viewModelScope)
        } else if (!levelsWanted && levelsOn) {
            levelsOn = false
            viewModel.rtc.stopAudioLevels()
        }
    }
}
