/*
 * Hosts the PIN screen and passes the auth state and both callbacks straight through. It holds no
 * navigation controller, so what follows verification or an error is left to the supplied
 * callbacks.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import ru.syvano.app.ui.auth.AuthState
import ru.syvano.app.ui.auth.PinScreen

class PinRoute(
    private val authState: AuthState,
    private val onPinVerify: (String) -> Unit,
    private val onError: () -> Unit,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        PinScreen(
            state = authState,
            onVerify = onPinVerify,
            onError = onError
        )
    }
}
