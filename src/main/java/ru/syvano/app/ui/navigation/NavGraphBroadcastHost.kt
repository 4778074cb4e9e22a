/*
 * Places the broadcast host screen in navigation, handing on the shared BroadcastViewModel and
 * turning the screen's back and user-tap callbacks into NavHostController calls.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import ru.syvano.app.ui.broadcast.BroadcastHostScreen
import ru.syvano.app.ui.broadcast.BroadcastViewModel

@Composable
fun NavGraphBroadcastHost(
    broadcastViewModel: BroadcastViewModel,
    navController: NavHostController,
) {
    // Keyed on navController, so both lambdas survive recomposition. A user id "42" becomes the
    // route user_profile/42.
    val broadcastBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
    val broadcastNavigate = remember(navController) { { userId: String -> navController.navigate("user_profile/$userId") } }
    BroadcastHostScreen(
        viewModel = broadcastViewModel,
        onBack = broadcastBack,
        onNavigateToUser = broadcastNavigate,
    )
}
