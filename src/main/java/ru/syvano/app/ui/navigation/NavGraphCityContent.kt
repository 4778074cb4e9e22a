/*
 * Renders the city screen with three callbacks: back pops the stack, the broadcast button pushes
 * the broadcast list, and picking a chat pushes a route built from the chat's id.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.city.CityScreen

/**
 * Content of the city destination: back, the broadcast list and chats by id.
 */
internal class NavGraphCityContent(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val onBroadcast = remember(navController) { { navController.navigate("broadcast") } }
        // An id of 42 yields the route chat/42. None of these navigate calls sets single top or
        // catches failures, so each call pushes a new entry.
        val onChat = remember(navController) { { id: String -> navController.navigate("chat/$id") } }
        CityScreen(
            onBack = onBack,
            onBroadcast = onBroadcast,
            onChatPick = onChat,
        )
    }
}
