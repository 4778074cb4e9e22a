/*
 * Mounts PrivacySettingsScreen as a navigation destination whose back action pops the current
 * entry; the scope and entry parameters are not read.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.profile.PrivacySettingsScreen

internal class PrivacySettingsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Remembered so the same lambda instance survives recomposition while navController stays
        // the same.
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PrivacySettingsScreen(
            onBack = back
        )
    }
}
