/*
 * Navigation destination for the device list; invoke ignores its animation scope and back-stack
 * entry and only gives DevicesScreen a back callback that pops this entry.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.profile.DevicesScreen

internal class DevicesRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Kept across recompositions until navController changes; the Boolean from popBackStack is
        // dropped.
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DevicesScreen(
            onBack = back
        )
    }
}
