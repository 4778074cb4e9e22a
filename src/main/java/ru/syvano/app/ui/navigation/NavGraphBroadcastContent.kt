/*
 * Builds the broadcast list screen and hands it five callbacks, one for each way out: hosting,
 * watching, souls and room settings push their routes, while closing pops the back stack. The view
 * model comes in from outside, so the caller can give the same instance to the other broadcast
 * screens. Each callback is remembered against the controller, so recompositions reuse one lambda
 * instance.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.broadcast.BroadcastListScreen
import ru.syvano.app.ui.broadcast.BroadcastViewModel

/**
 * Content of the broadcast list destination. Forward navigation keeps a single
 * top instance and only logs navigation failures.
 */
internal class NavGraphBroadcastContent(
    private val model: BroadcastViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // With launchSingleTop, the route is not pushed a second time when it is already on top.
        // If navigate throws, the stack trace is printed and the current screen stays in place.
        val onHost = remember(navController) {
            {
                try {
                    navController.navigate("broadcast_host") { launchSingleTop = true }
                } catch (e: Exception) { e.printStackTrace() }
                Unit
            }
        }
        val onWatch = remember(navController) {
            {
                try {
                    navController.navigate("broadcast_watch") { launchSingleTop = true }
                } catch (e: Exception) { e.printStackTrace() }
                Unit
            }
        }
        val onClose = remember(navController) {
            {
                // popBackStack returns a Boolean, and the trailing Unit gives this lambda a Unit
                // result like the other callbacks.
                navController.popBackStack()
                Unit
            }
        }
        val onSouls = remember(navController) {
            {
                try {
                    navController.navigate("souls") { launchSingleTop = true }
                } catch (e: Exception) { e.printStackTrace() }
                Unit
            }
        }
        val onRoomSettings = remember(navController) {
            {
                try {
                    navController.navigate("room_settings") { launchSingleTop = true }
                } catch (e: Exception) { e.printStackTrace() }
                Unit
            }
        }
        BroadcastListScreen(
            model = model,
            onHost = onHost,
            onWatch = onWatch,
            onClose = onClose,
            onSouls = onSouls,
            onRoomSettings = onRoomSettings,
        )
    }
}
