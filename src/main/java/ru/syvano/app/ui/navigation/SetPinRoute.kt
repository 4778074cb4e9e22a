/*
 * Navigation destination where the user sets a PIN. The entered PIN goes to
 * ProfileViewModel.savePin, and its result callback decides what happens next. Success shows a
 * short toast and pops back, while failure shows the error and keeps the screen open.
 */
package ru.syvano.app.ui.navigation

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.auth.SetPinScreen
import ru.syvano.app.ui.profile.ProfileViewModel

internal class SetPinRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Resolved from the current ViewModelStoreOwner, which inside a NavHost destination is
        // this back-stack entry.
        val vm = hiltViewModel<ProfileViewModel>()
        val context = LocalContext.current
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Rebuilt only when vm, context or navController changes.
        val onPinSaved: (String) -> Unit = remember(vm, context, navController) {
            { pin ->
                vm.savePin(pin) { success, msg ->
                    if (success) {
                        Toast.makeText(context, "PIN сохранён", Toast.LENGTH_SHORT).show()
                        navController.popBackStack()
                    } else {
                        // A null message falls back to the generic text, and this error toast
                        // stays up longer than the success toast.
                        Toast.makeText(context, msg ?: "Не удалось сохранить PIN", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        SetPinScreen(
            onBack = onBack,
            onSetPin = onPinSaved
        )
    }
}
