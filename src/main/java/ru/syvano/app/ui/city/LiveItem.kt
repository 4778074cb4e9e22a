package ru.syvano.app.ui.city

import androidx.compose.runtime.State

import ru.syvano.app.data.model.CityLive

/**
 * Draws one live card per index; all cards share a single glow alpha and one watch callback.
 */
private class LiveItem(

    private val items: List<CityLive>,

    private val onWatchLives: () -> Unit,

    private val glow: State<Float>
) : (
    androidx.compose.foundation.lazy.LazyItemScope,
    Int,
    androidx.compose.runtime.Composer,
    Int,
) -> Unit {

    override operator fun invoke(
        `$this$items`: androidx.compose.foundation.lazy.LazyItemScope,
        `index`: Int,
        `$composer`: androidx.compose.runtime.Composer,
        `$changed`: Int,
    ) {
        // Index comes from the lazy list and must be within items.
        val live = items.get(index)
        // The watch action ignores which live was tapped.
        LiveSquareCard(
            title = live.title,
            hostName = live.hostName,
            viewers = live.viewers,
            ceremony = live.ceremony,
            alpha = glow.value,
            onWatch = onWatchLives,
            `$composer` = `$composer`,
        )
    }

}
