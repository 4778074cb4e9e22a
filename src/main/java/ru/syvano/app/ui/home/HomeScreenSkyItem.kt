/*
 * Shows SkyShowcaseCard with the current skyTotal from HomeState and sends the "sky" route to
 * onNavigate when tapped, using a click lambda remembered per onNavigate.
 */
package ru.syvano.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Home screen item: sky showcase.
 */
@Composable
fun LazyItemScope.HomeScreenSkyItem(
    state: State<HomeState>,
    onNavigate: (String) -> Unit,
) {
    val skyTotal = state.value.skyTotal
    SkyShowcaseCard(count = skyTotal, onClick = remember(onNavigate) { { onNavigate("sky") } })
}
