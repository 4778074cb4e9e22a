/*
 * Renders the live entry at index as a square card, with the shared glow alpha applied.
 */
package ru.syvano.app.ui.city

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.syvano.app.data.model.CityLive

@Composable
internal fun LazyItemScope.LiveItem(
    items: List<CityLive>,
    onWatchLives: () -> Unit,
    glow: State<Float>,
    index: Int,
) {
        val live = items[index]
        // Every card calls the same onWatchLives callback and does not pass which live was chosen.
        LiveSquareCard(
            title = live.title,
            hostName = live.hostName,
            viewers = live.viewers,
            ceremony = live.ceremony,
            alpha = glow.value,
            onWatch = onWatchLives,
        )
}
