/*
 * Pops the call screen off the back stack once the call it shows ends on its own. It reads Compose
 * state values each time it is invoked. seenActive is written here and has to persist between
 * invocations, because it records that the call was active at an earlier check.
 */
package ru.syvano.app.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import ru.syvano.app.ui.calls.CallState

class CallExitEffect(
    private val navController: NavHostController,
    private val token: String,
    private val callState: State<CallState>,
    private val seenActive: MutableState<Boolean>,
    private val forceClosed: MutableState<Boolean>,
    private val callOutcome: State<String>,
    private val callLimitReason: State<String?>,
) {
    /**
     * Возвращаемся назад только в ситуации, когда вызов уже был активен и затем стал неактивным.
     */
    suspend operator fun invoke() {
        // While the call is active, only the flag is set, and a later invocation's else branch
        // relies on it. A forced close, a non-blank outcome or a limit reason each keep the screen
        // in place.
        if (callState.value.isActive) {
            seenActive.value = true
        } else if (seenActive.value &&
            !forceClosed.value &&
            callOutcome.value.isBlank() &&
            callLimitReason.value == null
        ) {
            val current = navController.currentBackStackEntry
            // Pops only when the top entry is CALL_ROUTE with this same token argument. A null
            // entry, null arguments or another call's screen leaves the stack untouched.
            if (current?.destination?.route == CALL_ROUTE && current.arguments?.getString("token") == token) {
                navController.popBackStack()
            }
        }
    }
}
