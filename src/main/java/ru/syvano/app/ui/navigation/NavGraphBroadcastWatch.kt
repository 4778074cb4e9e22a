/*
 * Places the broadcast watch screen in navigation: back pops the stack, and a user tap opens that
 * user's profile route.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import ru.syvano.app.ui.broadcast.BroadcastViewModel
import ru.syvano.app.ui.broadcast.BroadcastWatchScreen

@Composable
fun NavGraphBroadcastWatch(
    broadcastViewModel: BroadcastViewModel,
    navController: NavHostController,
) {
    val back = remember<() -> Unit>(navController) { { navController.popBackStack() } }
    // A user id "7" gives the route user_profile/7. A new controller rebuilds both lambdas.
    val nav = remember(navController) { { userId: String -> navController.navigate("user_profile/$userId") } }
    BroadcastWatchScreen(
        viewModel = broadcastViewModel,
        onBack = back,
        onNavigateToUser = nav,
    )
}
