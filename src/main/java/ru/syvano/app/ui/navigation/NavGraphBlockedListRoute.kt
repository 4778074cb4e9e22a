/*
 * Renders the blocked-users list for its route. Back pops the shared controller's stack, and
 * picking a user pushes that user's profile route.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.profile.BlockedListScreen

/**
 * Содержимое маршрута blocked_list в [NavGraph].
 */
internal class NavGraphBlockedListRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        entry: NavBackStackEntry,
        animatedScope: AnimatedContentScope
    ) {
        // The token from onOpenUser goes straight into the path, where NavGraphUserProfileRoute
        // reads it back as its token argument.
        BlockedListScreen(
            onBack = { navController.popBackStack() },
            onOpenUser = { token -> navController.navigate("user_profile/$token") }
        )
    }
}
