package ru.syvano.app.ui.navigation

import androidx.navigation.NavHostController

/** Переход на главный экран и очистка back stack. */
internal class NavigateHome(
    private val navController: NavHostController
) {
    operator fun invoke() {
        navController.navigate("home") {
            // popUpTo(0) with inclusive clears the whole stack, so back from home leaves the app.
            popUpTo(0) { inclusive = true }
        }
    }
}
