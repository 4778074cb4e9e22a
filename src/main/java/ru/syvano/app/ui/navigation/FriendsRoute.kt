/*
 * Hosts the friends screen. Back pops the current entry and a user click pushes
 * user_profile/{userId}. backStackEntry is not read, since the screen takes no route arguments.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.syvano.app.ui.friends.FriendsScreen

class FriendsRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        FriendsScreen(
            onBack = {
                navController.popBackStack()
            },
            onUserClick = { userId ->
                navController.navigate("user_profile/$userId")
            }
        )
    }
}
