/*
 * Renders the city statistics row in a lazy list, taking the house and live counts as list sizes
 * from the current city summary.
 */
package ru.syvano.app.ui.city

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.CityStatsItem(
    city: State<ru.syvano.app.data.model.CitySummary>
) {
        CityStatsRow(
            cityHouses = city.value.houses.size,
            cityOnline = city.value.online,
            liveCount = city.value.lives.size,
            weddings = city.value.weddings,
        )
}
