/*
 * Shows one chat, taking its token from the back stack entry. It wires back, call and profile
 * actions to the navigation controller and the call model, which is shared with the call screens.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.syvano.app.ui.calls.CallViewModel
import ru.syvano.app.ui.chat.ChatScreen

class ChatRoute(
    private val navController: NavHostController,
    private val callViewModel: CallViewModel,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // A missing token argument becomes an empty string rather than null.
        val chatToken = backStackEntry.arguments?.getString("token") ?: ""
        ChatScreen(
            token = chatToken,
            onBack = { navController.popBackStack() },
            onCall = { token ->
                callViewModel.trace("btn-call token=$token")
                callViewModel.startCall(token, "audio")
                navController.navigate("call/${token}")
            },
            onUserClick = { userId ->
                navController.navigate("user_profile/$userId")
            }
        )
    }
}
