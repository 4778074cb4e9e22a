/*
 * Hosts the chat list screen and turns its clicks into navigation: a chat pushes chat/{token} and
 * a user pushes user_profile/{userId}, each on top of the list.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.syvano.app.ui.chat.ChatListScreen

class ChatListRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        ChatListScreen(
            onChatClick = { token ->
                navController.navigate("chat/$token")
            },
            onUserClick = { userId ->
                navController.navigate("user_profile/$userId")
            }
        )
    }
}
