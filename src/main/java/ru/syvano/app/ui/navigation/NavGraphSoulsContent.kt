/*
 * Renders the souls screen, which the broadcast list can open, on a broadcast view model supplied
 * by the caller. Its back callback pops the stack.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.broadcast.BroadcastViewModel
import ru.syvano.app.ui.broadcast.SoulsScreen

/**
 * Content of the souls destination, sharing the broadcast view model.
 */
internal class NavGraphSoulsContent(
    private val model: BroadcastViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // Keyed on the controller so the same lambda survives recomposition, and Unit drops
        // popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        SoulsScreen(model = model, onBack = onBack)
    }
}
