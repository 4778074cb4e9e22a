/*
 * Shows the data-export screen for its route, wired only to a back action that pops the shared
 * controller's stack.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.profile.DataExportScreen

/**
 * Содержимое маршрута data_export в [NavGraph].
 */
internal class NavGraphDataExportRoute(
    private val navController: NavHostController
) {
    /**
     * entry and animatedScope go unused here.
     */
    @Composable
    fun Content(
        entry: NavBackStackEntry,
        animatedScope: AnimatedContentScope
    ) {
        DataExportScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
