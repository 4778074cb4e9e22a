package ru.syvano.app.ui.city

import androidx.compose.runtime.State

/**
 * Renders the city stats row as a lazy list item, reading the summary through State so each
 * invocation sees the current value.
 */
private class CityStatsItem(

    private val city: State<ru.syvano.app.data.model.CitySummary>
) : (
    androidx.compose.foundation.lazy.LazyItemScope,
    androidx.compose.runtime.Composer,
    Int,
) -> Unit {

    override operator fun invoke(
        `$this$item`: androidx.compose.foundation.lazy.LazyItemScope,
        `$composer`: androidx.compose.runtime.Composer,
        `changed`: Int,
    ) {
        // Houses and lives are passed as counts, so an empty list shows zero.
        CityStatsRow(
            cityHouses = city.value.houses.size,
            cityOnline = city.value.online,
            liveCount = city.value.lives.size,
            weddings = city.value.weddings,
            `$composer` = `$composer`,
        )
    }

}
