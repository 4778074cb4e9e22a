/*
 * Hosts the call screen for one navigation entry. It reads the call arguments from the back stack
 * entry and collects the view model's call flows as Compose state. It then launches effects that
 * set up the call, start or accept it, and leave the route when the call ends or never becomes
 * active. Finally it hands the state and callbacks to CallScreen. Reject and end set
 * forceClosedRef before they pop, and the exit effect and the grace timer both read it, so only
 * one pop happens.
 */
package ru.syvano.app.ui.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import ru.syvano.app.ui.calls.CallScreen
import ru.syvano.app.ui.calls.CallViewModel

internal class CallRouteContent(
    private val callViewModel: CallViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry
    ) {
        // Missing arguments fall back to defaults: an empty token, not outgoing, an audio call and
        // no auto-accept.
        val token: String = backStack.arguments?.getString("token") ?: ""
        val outgoing: Boolean = backStack.arguments?.getBoolean("outgoing") ?: false
        val callTypeArg: String = backStack.arguments?.getString("callType") ?: "audio"
        val autoAccept = backStack.arguments?.getBoolean("autoAccept") ?: false
        // The State objects are kept as well as their delegated values, because CallExitEffect is
        // handed the objects and can read their current values after it launches.
        val callStateRef = callViewModel.callState.collectAsState()
        val callState by callStateRef
        val callOutcomeRef = callViewModel.callOutcome.collectAsState()
        val callOutcome by callOutcomeRef
        val callLimitReasonRef = callViewModel.callLimitReason.collectAsState()
        val callLimitReason by callLimitReasonRef
        val peerName by callViewModel.peerName.collectAsState()
        val peerHasAvatar by callViewModel.peerHasAvatar.collectAsState()

        // Keyed on Unit, so this runs once while the entry is in composition and does not restart
        // on recomposition.
        LaunchedEffect(Unit) {
            CallRouteEffect(callViewModel, token, outgoing, autoAccept)()
        }

        // This is remembered across recompositions and seeded with whether the call was already
        // active on the first composition.
        val wasActiveRef = remember { mutableStateOf(callState.isActive) }
        // Set by reject and end before they pop. This stops the two automatic pops below from
        // also acting and popping a second entry.
        val forceClosedRef = remember { mutableStateOf(false) }
        val forceClosed by forceClosedRef

        // Leaves the route once a previously active call has ended without an outcome to show
        LaunchedEffect(callState.isActive, callOutcome, token, callLimitReason) {
            // Each change to a key cancels the running effect and launches a fresh one with the
            // newest values.
            CallExitEffect(navController, token, callStateRef, wasActiveRef, forceClosedRef, callOutcomeRef, callLimitReasonRef)()
        }

        // Pops the route if no call became active within the grace period
        LaunchedEffect(token, callLimitReason) {
            // The grace period is 14 seconds. Changing the token or the limit reason restarts the
            // timer.
            delay(14000L)
            // The state and outcome are read again from the view model, because values captured at
            // launch would be 14 seconds old.
            val currentState = callViewModel.callState.value
            val currentOutcome = callViewModel.callOutcome.value
            // The route is popped only if nothing else closed or explained it: not force-closed,
            // no active call, a blank outcome and no limit reason.
            if (!forceClosed && !currentState.isActive && currentOutcome.isBlank() && callLimitReason == null) {
                callViewModel.trace("auto-pop dead route token=$token")
                // This removes the call route and every entry above it, not just the top entry.
                navController.popBackStack(CALL_ROUTE, inclusive = true)
            }
        }

        LaunchedEffect(token, outgoing, autoAccept) {
            // When autoAccept is true it wins even for an outgoing call, so outgoing=true with
            // autoAccept=true goes to acceptCall(token).
            if (outgoing && !autoAccept) {
                val current = callViewModel.callState.value
                // The call is not started again if a call with this same peer is already active,
                // for example when the route is shown again.
                if (!current.isActive || current.peerToken != token) {
                    try {
                        callViewModel.startCall(token, callTypeArg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (autoAccept) {
                try {
                    callViewModel.acceptCall(token)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                callViewModel.toggleVideoOnCall()
            } else {
                callViewModel.trace("camera permission denied on mid-call video enable")
            }
        }

        val context = LocalContext.current

        // The camera permission is checked first. Video is toggled at once when the permission is
        // held; otherwise the request goes through the launcher above.
        val onEnableVideo: () -> Unit = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                callViewModel.toggleVideoOnCall()
            } else {
                launcher.launch(Manifest.permission.CAMERA)
            }
        }

        // The token is shown when no peer name is known. The call type from the live state wins
        // over the route argument unless it is empty.
        val displayPeerName = peerName.ifBlank { token }
        val callType = callState.callType.ifEmpty { callTypeArg }
        val webRTCManager = callViewModel.webRTCManager

        val onAccept: () -> Unit = { acceptIncomingCall(callViewModel) }
        val onReject: () -> Unit = { rejectIncomingCall(callViewModel, navController, forceClosedRef) }
        val onEnd: () -> Unit = { endActiveCall(callViewModel, navController, forceClosedRef) }
        // This closes the outcome screen by popping one entry. It does not set forceClosed.
        val onClose: () -> Unit = {
            callViewModel.consumeOutcome()
            navController.popBackStack()
        }
        val onToggleVideo: () -> Unit = { callViewModel.toggleVideoOnCall() }
        val onCloseCallLimit: () -> Unit = { closeCallLimit(token, callViewModel, navController) }

        CallScreen(
            callState,
            token,
            displayPeerName,
            peerHasAvatar,
            callType,
            callOutcome,
            webRTCManager,
            onAccept,
            onReject,
            onEnd,
            onClose,
            onCameraToggle = onToggleVideo,
            onVideoToggle = onEnableVideo,
            limitReason = callLimitReason,
            onLimitDismiss = onCloseCallLimit
        )
    }

    /**
     * These helpers take the controller and flag as parameters, so the callbacks above stay small
     * lambdas.
     */
    private companion object {
        private fun acceptIncomingCall(callViewModel: CallViewModel) {
            // Unlike reject and end, accepting keeps the screen and leaves forceClosed down, so the
            // end of the accepted call still pops it; the call stays active while it is accepted,
            // so no automatic pop acts meanwhile.
            try {
                callViewModel.acceptCall()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun rejectIncomingCall(callViewModel: CallViewModel, navController: NavHostController, forceClosedState: MutableState<Boolean>) {
            // The flag is raised before rejectCall, so any effect woken by the state change that
            // follows already sees the route as closed.
            forceClosedState.value = true
            // A failing reject is only logged; the outcome is still consumed and the entry still
            // popped.
            try { callViewModel.rejectCall() } catch (e: Exception) {
                e.printStackTrace()
            }
            callViewModel.consumeOutcome()
            navController.popBackStack()
        }

        private fun endActiveCall(callViewModel: CallViewModel, navController: NavHostController, forceClosedState: MutableState<Boolean>) {
            // The steps match reject: flag first, then end the call, then consume the outcome and
            // pop, even if endCall throws.
            forceClosedState.value = true
            try { callViewModel.endCall() } catch (e: Exception) {
                e.printStackTrace()
            }
            callViewModel.consumeOutcome()
            navController.popBackStack()
        }

        /**
         * The limit reason is consumed first, so it no longer blocks the grace timer's check. The
         * whole call route is then removed and the user is taken to the chat with this peer.
         */
        private fun closeCallLimit(token: String, callViewModel: CallViewModel, navController: NavHostController) {
            callViewModel.consumeLimitReason()
            try {
                navController.popBackStack(CALL_ROUTE, inclusive = true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (token.isNotBlank()) {
                // launchSingleTop avoids stacking a second copy of this chat if it is already on
                // top. A blank token skips the navigation entirely.
                navController.navigate("chat/" + Uri.encode(token)) { launchSingleTop = true }
            }
        }
    }
}
