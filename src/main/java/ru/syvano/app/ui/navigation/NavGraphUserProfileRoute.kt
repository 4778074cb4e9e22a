/*
 * Shows a user's profile, with the token taken from the back-stack entry's arguments. From the
 * profile the user can go back, open a chat route, or start an audio call through the shared
 * CallViewModel.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.calls.CallViewModel
import ru.syvano.app.ui.profile.UserProfileScreen

/**
 * Содержимое маршрута user_profile в [NavGraph].
 */
internal class NavGraphUserProfileRoute(
    private val navController: NavHostController,
    private val callViewModel: CallViewModel
) {
    @Composable
    fun Content(
        entry: NavBackStackEntry,
        animatedScope: AnimatedContentScope
    ) {
        // A missing argument bundle or token yields an empty string, which still reaches the
        // screen.
        val token = entry.arguments?.getString("token") ?: ""
        // onCall asks CallViewModel to start the call before it pushes the call route.
        UserProfileScreen(
            token = token,
            onBack = { navController.popBackStack() },
            onOpenChat = { t -> navController.navigate("chat/$t") },
            onCall = { t ->
                callViewModel.trace("profile-call token=$t")
                callViewModel.startCall(t, "audio")
                navController.navigate("call/$t")
            }
        )
    }
}
