/*
 * Ties tile renderer cleanup to Compose disposal. When the effect leaves composition, dispose
 * passes the local flag, view model, seat and renderer state to releaseTileRenderer.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

internal class SpeakerTileDisposable(
    private val isLocal: Boolean,
    private val vm: BroadcastViewModel,
    private val seat: Seat,
    private val rendererState: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        releaseTileRenderer(isLocal, vm, seat, rendererState)
    }
}
