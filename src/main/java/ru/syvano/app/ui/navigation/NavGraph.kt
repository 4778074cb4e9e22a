/*
 * Builds the app's single navigation graph: it picks a start screen from the auth state, then
 * three effects react to changes in auth, a pending call and a pending chat by moving the shared
 * NavHostController. Auth transitions clear the whole back stack. Pending call and chat requests
 * wait until auth is checked, the user is logged in and no PIN is needed, and each is reported
 * back through its consumed callback once handled. After auth is checked, it draws a themed
 * background image behind a transparent Scaffold. That Scaffold shows the bottom bar on main pages
 * and hosts every destination.
 */
package ru.syvano.app.ui.navigation

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import ru.syvano.app.R
import ru.syvano.app.ui.auth.AuthState
import ru.syvano.app.ui.broadcast.BroadcastViewModel
import ru.syvano.app.ui.broadcast.WalletScreen
import ru.syvano.app.ui.calls.CallViewModel
import ru.syvano.app.ui.components.BottomBar
import ru.syvano.app.ui.profile.ProfileScreen
import ru.syvano.app.ui.profile.ProfileViewModel
import ru.syvano.app.ui.profile.SettingsScreen
import ru.syvano.app.ui.suggestion.SuggestionScreen
import ru.syvano.app.ui.theme.BackgroundSettings
import ru.syvano.app.ui.theme.ThemeManager

/** The call destination: the peer's token, then the optional query arguments CallRouteContent reads. */
internal const val CALL_ROUTE = "call/{token}?incoming={incoming}&outgoing={outgoing}&callType={callType}&autoAccept={autoAccept}"

// Only these screens show the bottom bar (main pages)
private val bottomBarRoutes = setOf(
    "home", "chat_list", "profile", "friends", "wallet"
)

/**
 * The pending call and chat arguments are one-shot requests: each effect below calls the matching
 * consumed callback after acting, so the caller can clear the value and stop the effect from
 * firing again.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    authState: AuthState,
    onSmsLoginRequest: (String) -> Unit,
    onSmsLogin: (String, String) -> Unit,
    onPinVerify: (String) -> Unit,
    onError: () -> Unit,
    pendingCallFrom: String? = null,
    pendingCallType: String? = null,
    pendingCallAction: String? = null,  // "accept" or "reject" from a notification button
    onPendingCallConsumed: () -> Unit = {},
    pendingChatToken: String? = null,
    onPendingChatTokenConsumed: () -> Unit = {},
    onNavigateToRegister: () -> Unit = {},
    isOfficial: Boolean = false
) {
    // Read as state so that every route change recomposes this function and re-evaluates whether
    // the bottom bar is shown.
    val current by navController.currentBackStackEntryAsState()
    val currentRoute = current?.destination?.route

    // Obtained here, outside NavHost, so every destination that receives these view models shares
    // one instance rather than getting one scoped to its own back stack entry.
    val callViewModel: CallViewModel = hiltViewModel()
    val broadcastViewModel: BroadcastViewModel = hiltViewModel()

    // PIN takes priority over login; for example, needPin = true with isLoggedIn = true starts on
    // "pin".
    val startDestination = when {
        authState.needPin -> "pin"
        authState.isLoggedIn -> "home"
        else -> "login"
    }

    // Track previous auth state to detect actual session changes
    val prevLoggedIn = remember { mutableStateOf(authState.isLoggedIn) }
    // Seeded with the values at first composition, so the first run of the auth effect sees no
    // transition and does not navigate away from startDestination.
    val prevNeedPin = remember { mutableStateOf(authState.needPin) }

    // When auth state changes -> navigate to the right screen
    LaunchedEffect(authState.isLoggedIn, authState.needPin) {
        // Until auth is checked, nothing navigates and the previous values stay as they were.
        if (!authState.checked) return@LaunchedEffect

        val wasLoggedIn = prevLoggedIn.value
        val wasNeedPin = prevNeedPin.value
        val isNowLoggedIn = authState.isLoggedIn
        val isNowNeedPin = authState.needPin

        // Branches are tried in order; for example, going from logged out to logged in with
        // needPin = true matches the first branch and gives "pin", not "home".
        val destination = when {
            // PIN needed and wasn't needed -> go to pin screen
            isNowNeedPin && !wasNeedPin -> "pin"
            // PIN no longer needed and logged in -> go to home
            !isNowNeedPin && wasNeedPin && isNowLoggedIn -> "home"
            // Logged in and wasn't -> go to home
            isNowLoggedIn && !wasLoggedIn -> "home"
            // Not logged in anymore and was -> go to login
            !isNowLoggedIn && wasLoggedIn -> "login"
            else -> null
        }

        // When no transition matches, the remembered values are left unchanged.
        if (destination != null) {
            try {
                navController.navigate(destination) {
                    // popUpTo(0) inclusive removes every entry, so Back cannot return to screens
                    // from the previous session state.
                    popUpTo(0) { inclusive = true }
                }
            } catch (e: Exception) {
                // A failed navigate is only printed; the remembered values below are still
                // updated, so the same transition is not retried.
                e.printStackTrace()
            }
            // Update state AFTER navigation
            prevLoggedIn.value = isNowLoggedIn
            prevNeedPin.value = isNowNeedPin
        }
    }

    // Navigate to call when there's a pending call
    LaunchedEffect(pendingCallFrom, pendingCallAction, authState.checked, authState.needPin, authState.isLoggedIn) {
        // The keys include the auth fields, so a call that arrives before login or PIN entry is
        // handled once those conditions become true.
        if (pendingCallFrom != null && authState.isLoggedIn && authState.checked && !authState.needPin) {
            // Encoded so the token fits as one path segment of the call route.
            val encoded = Uri.encode(pendingCallFrom)
            // If encoding produces empty string, skip to avoid broken route
            if (encoded.isBlank()) {
                onPendingCallConsumed()
                return@LaunchedEffect
            }
            // A missing call type becomes "audio", which matches the route's default.
            val ct = pendingCallType ?: "audio"

            // Handle reject from notification button — reject the call without navigating to CallScreen
            if (pendingCallAction == "reject") {
                // Uses the raw, unencoded token, and the request is consumed without opening a
                // call screen.
                callViewModel.rejectAllFor(pendingCallFrom)
                onPendingCallConsumed()
                return@LaunchedEffect
            }

            // If a call is already active (outgoing, or with another peer), do not navigate away from it.
            val existing = callViewModel.callState.value
            // && binds tighter than ||. For example, an active incoming call with peer "A" and a
            // pending call from "A" goes on, while a pending call from "B" is ignored.
            if (existing.isActive && (existing.isOutgoing || existing.peerToken.isNotEmpty() && existing.peerToken != pendingCallFrom)) {
                callViewModel.trace("pending-nav ignored, active peer=${existing.peerToken} from=$pendingCallFrom action=${pendingCallAction ?: "-"}")
                onPendingCallConsumed()
                return@LaunchedEffect
            }
            callViewModel.trace("pending-nav from=$pendingCallFrom action=${pendingCallAction ?: "-"}")

            // The query fragment goes into the route, and the boolean form is compared with the
            // current screen's argument below.
            val autoAccept = if (pendingCallAction == "accept") "&autoAccept=true" else ""
            val acceptFlag = autoAccept.isNotEmpty()

            // Replace any CallScreen on top unless it already shows this call or an outgoing call.
            try {
                val currentEntry = navController.currentBackStackEntry
                // The current route compares against the call destination's pattern, not the
                // concrete token.
                val currentCallRoute = currentEntry?.destination?.route == CALL_ROUTE
                // Reads the "outgoing" argument of the current call entry; the argument defaults
                // to false when the route omitted it.
                val currentIsOutgoing = currentCallRoute && (currentEntry?.arguments?.getBoolean("outgoing") ?: false)
                // Prevent duplicate CallScreen when same call is already on screen
                val currentToken = if (currentCallRoute) currentEntry?.arguments?.getString("token") else null
                val currentAutoAccept = if (currentCallRoute) currentEntry?.arguments?.getBoolean("autoAccept") ?: false else false
                // A pending accept for a call already shown without autoAccept is not the same
                // call, so that screen is replaced with an auto-accepting one.
                val sameCall = currentToken == pendingCallFrom && currentAutoAccept == acceptFlag
                if (!sameCall && !currentIsOutgoing) {
                    // Removes any call destination, inclusive, so the new call screen replaces it
                    // instead of stacking; a failure here is ignored.
                    try { navController.popBackStack(CALL_ROUTE, true) } catch (_: Exception) {}
                    // The route sets no "outgoing" value, so it takes its default of false.
                    navController.navigate("call/$encoded?incoming=true&callType=$ct$autoAccept") {
                        launchSingleTop = true
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
            // Consumed even when navigation threw, so the request is never retried.
            onPendingCallConsumed()
        }
    }

    // Navigate to chat when there's a pending chat token
    LaunchedEffect(pendingChatToken, authState.checked, authState.needPin, authState.isLoggedIn) {
        // Like calls, a pending chat waits until auth is checked and no PIN is required.
        if (pendingChatToken != null && authState.isLoggedIn && authState.checked && !authState.needPin) {
            try {
                // launchSingleTop avoids a second copy when the top entry is already the same chat
                // route.
                navController.navigate("chat/$pendingChatToken") {
                    launchSingleTop = true
                }
            } catch (e: Exception) { e.printStackTrace() }
            // Consumed after the attempt whatever its outcome.
            onPendingChatTokenConsumed()
        }
    }

    // The effects above are registered before this early return, so they stay active while only a
    // blank background is drawn.
    if (!authState.checked) {
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        return
    }

    // Theme background handling
    val context = LocalContext.current
    // Shows the default BackgroundSettings until the flow emits its first value.
    val bgSettings by ThemeManager
        .getBackground(context).collectAsState(BackgroundSettings())
    
    // Non-official users always get "standart". Official users get their stored variant, and only
    // the value "official" selects the official image; any other value falls back to the standard
    // one.
    val bgVariant = if (isOfficial) bgSettings.variant else "standart"
    val bgImage = when (bgVariant) {
        "official"     -> painterResource(id = R.drawable.bg_official)
        else           -> painterResource(id = R.drawable.bg_standart)
    }

    // The image and the Scaffold are stacked in one Box, so the image fills the screen behind all
    // content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Background Image
        Image(
            painter = bgImage,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .blur(bgSettings.blur.dp),
            contentScale = ContentScale.Crop,
            alpha = bgSettings.alpha
        )

        // A transparent container lets the background image show through every screen.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                // Only show bottom bar on main pages
                if (currentRoute in bottomBarRoutes) {
                    BottomBar(navController = navController)
                }
            }
        ) { padding ->
            NavHost(
                navController = navController,
        startDestination = startDestination,
        modifier = Modifier.padding(padding)
    ) {
        // Login callbacks go to the caller; a successful login then changes authState, and the
        // auth effect moves to "home" or "pin".
        composable("login") {
            NavGraphLoginEntry(authState, onSmsLoginRequest, onSmsLogin, onError, onNavigateToRegister)
        }
        composable("register") {
            NavGraphRegisterRoute(navController).Content(it, this)
        }
        composable("pin") {
            with(PinRoute(authState, onPinVerify, onError)) { Content(it) }
        }
        // From here down to "wallet", the broadcast-related destinations all receive the same
        // broadcastViewModel, so their state carries across those screens.
        composable("home") {
            with(NavGraphHomeContent(navController)) { invoke(it) }
        }
        composable("city") {
            with(NavGraphCityContent(navController)) { invoke(it) }
        }
        composable("sky") {
            with(NavGraphSkyContent(navController)) { invoke(it) }
        }
        composable("broadcast") {
            with(NavGraphBroadcastContent(broadcastViewModel, navController)) { invoke(it) }
        }
        composable("souls") {
            with(NavGraphSoulsContent(broadcastViewModel, navController)) { invoke(it) }
        }
        composable("room_settings") {
            with(NavGraphRoomSettingsContent(broadcastViewModel, navController)) { invoke(it) }
        }
        composable("broadcast_host") {
            NavGraphBroadcastHost(broadcastViewModel, navController)
        }
        composable("broadcast_watch") {
            NavGraphBroadcastWatch(broadcastViewModel, navController)
        }
        composable("wallet") {
            WalletScreen(vm = broadcastViewModel)
        }
        composable("suggestion") {
            SuggestionScreen(navController = navController)
        }
        // Each profile action pushes a new destination onto the back stack, so Back returns to the
        // profile.
        composable("profile") {
            ProfileScreen(
                onNavigateToFriends = { navController.navigate("friends") },
                onNavigateToViewers = { navController.navigate("viewers") },
                onNavigateToBlocked = { navController.navigate("blocked_list") },
                onNavigateToSettings = { navController.navigate("settings") },
                onNavigateToDevices = { navController.navigate("devices") }
            )
        }
        composable("settings") {
            // Sign-out clears the session; the auth effect above then leaves for login.
            val profileViewModel: ProfileViewModel = hiltViewModel()
            // Back pops just this screen; the other actions push their destinations.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onEditProfile = { navController.navigate("edit_profile") },
                onDevices = { navController.navigate("devices") },
                onSetPin = { navController.navigate("set_pin") },
                onPrivacy = { navController.navigate("privacy_settings") },
                onLogout = { profileViewModel.logout() },
                onExport = { navController.navigate("data_export") },
                isOfficial = isOfficial
            )
        }
        composable("edit_profile") {
            EditProfileRoute(navController)(this, it)
        }
        composable("set_pin") {
            SetPinRoute(navController)(this, it)
        }
        composable("devices") {
            DevicesRoute(navController)(this, it)
        }
        composable("privacy_settings") {
            PrivacySettingsRoute(navController)(this, it)
        }
        composable("data_export") {
            NavGraphDataExportRoute(navController).Content(it, this)
        }
        // The token is read from the route path as a string argument.
        composable(
            "user_profile/{token}",
            arguments = listOf(navArgument("token") { type = NavType.StringType })
        ) {
            NavGraphUserProfileRoute(navController, callViewModel).Content(it, this)
        }
        composable("blocked_list") {
            NavGraphBlockedListRoute(navController).Content(it, this)
        }
        composable("chat_list") {
            with(ChatListRoute(navController)) { Content(it) }
        }
        composable(
            "chat/{token}",
            arguments = listOf(navArgument("token") { type = NavType.StringType })
        ) {
            // Receives the shared callViewModel, as do the user profile and call destinations.
            with(ChatRoute(navController, callViewModel)) { Content(it) }
        }
        composable("friends") {
            with(FriendsRoute(navController)) { Content(it) }
        }
        composable("viewers") {
            with(ViewersRoute(navController)) { Content(it) }
        }
        // Any query argument left out of the route takes its default here: incoming and outgoing
        // false, callType "audio" and autoAccept false.
        composable(
            CALL_ROUTE,
            arguments = listOf(
                navArgument("token") { type = NavType.StringType },
                navArgument("incoming") { type = NavType.BoolType; defaultValue = false },
                navArgument("outgoing") { type = NavType.BoolType; defaultValue = false },
                navArgument("callType") { type = NavType.StringType; defaultValue = "audio" },
                navArgument("autoAccept") { type = NavType.BoolType; defaultValue = false }
            )
        ) {
            // Gets the same callViewModel that the pending-call effect checks, so both see the
            // same call state.
            CallRouteContent(callViewModel, navController)(this, it)
        }
            }
        }
    }
}
