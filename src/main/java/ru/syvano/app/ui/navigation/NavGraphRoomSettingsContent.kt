/*
 * Renders room settings on a view model supplied from outside, so the screen works on whatever
 * broadcast state the caller shares with it. Its only callback pops the back stack.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.broadcast.BroadcastViewModel
import ru.syvano.app.ui.broadcast.RoomSettingsScreen

/**
 * Content of the room settings destination, sharing the broadcast view model.
 */
internal class NavGraphRoomSettingsContent(
    private val model: BroadcastViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // The trailing Unit turns popBackStack's Boolean result into a lambda that returns Unit.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        RoomSettingsScreen(model = model, onBack = onBack)
    }
}
