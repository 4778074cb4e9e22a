/*
 * Renders the home screen and lets it choose its own destinations by passing each route string
 * straight to the controller.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.home.HomeScreen

/**
 * Content of the home destination: the home screen opens whatever route it picks.
 */
internal class NavGraphHomeContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // This is remembered against the controller so recompositions keep one lambda. An
        // exception from navigate is not caught here.
        val onNavigate = remember(navController) {
            { route: String -> navController.navigate(route) }
        }
        HomeScreen(
            onNavigate = onNavigate,
        )
    }
}
