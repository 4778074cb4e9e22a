/*
 * Renders the sky screen with a single back callback that pops the navigation back stack.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.city.SkyScreen

/**
 * Content of the sky destination; its only action goes back.
 */
internal class NavGraphSkyContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // This is remembered per controller so recompositions reuse one lambda, and Unit discards
        // the Boolean that popBackStack returns.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        SkyScreen(onBack = onBack)
    }
}
