package ru.syvano.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.syvano.app.ui.auth.RegisterScreen
import ru.syvano.app.ui.auth.RegisterViewModel

/**
 * Содержимое маршрута регистрации в [NavGraph].
 */
internal class NavGraphRegisterRoute(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        entry: NavBackStackEntry,
        animatedScope: AnimatedContentScope
    ) {
        // The view model is scoped to this back stack entry, so its state survives recomposition
        // and is cleared when the entry is popped.
        val vm: RegisterViewModel = hiltViewModel()
        val state by vm.state.collectAsState()
        // Once registration is done, the screen is no longer drawn; the route only leaves.
        if (state.done) {
            // LaunchedEffect keyed on Unit leaves for home once when done turns true, instead of on
            // every recomposition. The new session may already have taken the graph home, so a
            // plain pop could remove home itself and leave nothing on screen.
            LaunchedEffect(Unit) {
                NavigateHome(navController)()
            }
        } else {
            RegisterScreen(
                state = state,
                onBack = { navController.popBackStack() },
                onPhoneSubmit = { vm.submitPhone() },
                onCodeSubmit = { vm.submitCode() },
                onResendCode = { vm.resendCode() },
                onProfileSubmit = { vm.submitProfile() },
                onBackStep = { vm.back() },
                onDone = { NavigateHome(navController)() },
                onPhoneChange = { vm.updatePhone(it) },
                onCodeChange = { vm.updateCode(it) },
                onNicknameChange = { vm.updateNickname(it) },
                onFioChange = { vm.updateFio(it) },
                onEmailChange = { vm.updateEmail(it) },
                onAvatarUriSet = { vm.setAvatarUri(it) },
                onAvatarBase64Set = { vm.setAvatarBase64(it) },
                onClearError = { vm.clearError() }
            )
        }
    }
}
