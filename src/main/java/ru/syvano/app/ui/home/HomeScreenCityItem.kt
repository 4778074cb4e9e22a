/*
 * Reads the current HomeState and passes four counts to CityShowcaseCard, which sends the "city"
 * route to onNavigate when tapped.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Home screen item: city showcase.
 */
@Composable
fun LazyItemScope.HomeScreenCityItem(
    state: State<HomeState>,
    onNavigate: (String) -> Unit,
) {
    val homeState = state.value
    // When city is null, every count falls back to 0. Houses and lives contribute their sizes,
    // while online and weddings are used as they stand.
    val houseCount = homeState.city?.houses?.size ?: 0
    val cityOnline = homeState.city?.online ?: 0
    val liveCount = homeState.city?.lives?.size ?: 0
    val weddingCount = homeState.city?.weddings ?: 0
    CityShowcaseCard(
        houseCount = houseCount,
        cityOnline = cityOnline,
        liveCount = liveCount,
        weddingCount = weddingCount,
        onClick = remember(onNavigate) { { onNavigate("city") } },
    )
}
