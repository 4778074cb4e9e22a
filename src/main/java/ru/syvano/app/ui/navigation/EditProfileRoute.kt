/*
 * Navigation destination for profile editing that passes EditProfileScreen two callbacks; the
 * scope and entry arguments are unused.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.profile.EditProfileScreen

internal class EditProfileRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // A successful save exits exactly like back, popping one entry and returning to the
        // previous destination; both lambdas are remembered per navController.
        val onSaved: () -> Unit = remember(navController) { { navController.popBackStack() } }
        EditProfileScreen(
            onBack  = back,
            onSaved = onSaved
        )
    }
}
