package ru.syvano.app.ui.broadcast

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SpeakerTileDisposable(
    private val isLocal: Boolean,
    private val vm: BroadcastViewModel,
    private val seat: Seat,
    private val rendererDelegate: MutableState<Any?>,
) : DisposableEffectResult {
    /**
     * Releases this seat's renderer when the tile leaves composition.
     */
    override fun dispose() {
        releaseTileRenderer(isLocal, vm, seat, rendererDelegate)
    }
}
