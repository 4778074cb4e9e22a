/*
 * Hosts the app's Compose UI and routes login state, incoming calls and notification extras into
 * navigation. Launch and new intents fill four Compose state holders: chat token, caller, call
 * type and call action. NavGraph reads these holders, and its consume callbacks reset them to null
 * so each value is acted on once. Auth state decides whether ConnectionService runs. Calls pushed
 * by WebSocketClient overwrite caller and type and may cancel their notification. Lifecycle
 * callbacks keep WebSocketClient.foreground current, and startup runs a permission chain that ends
 * at the overlay settings screen.
 */
package ru.syvano.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.service.CallNotifier
import ru.syvano.app.service.ConnectionService
import ru.syvano.app.ui.auth.AuthViewModel
import ru.syvano.app.ui.navigation.NavGraph
import ru.syvano.app.ui.theme.MilanaTheme
import ru.syvano.app.ui.theme.bgMain
import ru.syvano.app.util.BiometricManager
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.RingDiag

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Filled by Hilt during super.onCreate, so these lateinit fields must not be read before that
     * call.
     */
    @Inject lateinit var biometricManager: BiometricManager
    @Inject lateinit var prefs: PrefsManager
    @Inject lateinit var wsClient: WebSocketClient

    /**
     * Compose state rather than plain fields, so writes from onNewIntent or the call collector
     * recompose NavGraph with the new values; null means nothing is pending.
     */
    private val pendingChatTokenState = mutableStateOf<String?>(null)
    private val pendingCallFromState = mutableStateOf<String?>(null)
    private val pendingCallTypeState = mutableStateOf<String?>(null)
    private val pendingCallActionState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Принудительно отключаем автоповорот
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Called here and again in onResume, because the bar can come back while the activity is
        // in the background.
        hideStatusBar()

        // A missing extra yields null, so a plain launcher start leaves every pending value empty.
        pendingChatTokenState.value = intent?.getStringExtra("chat_token")
        pendingCallFromState.value = intent?.getStringExtra("call_from")
        pendingCallTypeState.value = intent?.getStringExtra("call_type")
        pendingCallActionState.value = intent?.getStringExtra("call_action")

        // Runs on every onCreate, including recreation, but only asks for permissions that are
        // still missing.
        requestAllPermissions()

        setContent {
            MilanaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = bgMain) {
                    val navController = rememberNavController()
                    val authViewModel: AuthViewModel = hiltViewModel()
                    val authState by authViewModel.state.collectAsState()
                    // Starts as false, so NavGraph sees a non-official build until the preference
                    // flow emits.
                    val isOfficialBuild = prefs.isOfficial().collectAsState(false)

                    // Keyed on Unit, so it runs once when this composition is first entered, not
                    // on each recomposition.
                    LaunchedEffect(Unit) { authViewModel.checkBiometricAndPin() }

                    // Re-runs whenever any key changes. For example, logged in with needPin true
                    // stops the service; after the PIN is verified, needPin turns false and the
                    // service starts.
                    LaunchedEffect(authState.isLoggedIn, authState.checked, authState.needPin) {
                        if (authState.checked && authState.isLoggedIn && !authState.needPin)
                            ConnectionService.start(this@MainActivity)
                        else
                            ConnectionService.stop(this@MainActivity)
                    }

                    // Подписка на pendingIncomingCall: сохраняем callFrom/callType, чтобы
                    // CallScreen мог взять их при навигации. Уведомление (его показал сокет с
                    // именем звонящего) снимается, если активити в состоянии RESUMED.
                    LaunchedEffect(Unit) {
                        // Collects for as long as the composition lives. Only from and type are
                        // overwritten, so any call action left by an earlier intent stays pending.
                        wsClient.pendingIncomingCall.collect { call ->
                            pendingCallFromState.value = call.from
                            pendingCallTypeState.value = call.callType
                            // RESUMED means the user can see the app, so the call notification is
                            // redundant and is removed. In any other state it is left for the
                            // system to show.
                            val inForeground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                            RingDiag.log("main.pic from=${call.from} resumed=$inForeground fg=${WebSocketClient.foreground}")
                            if (inForeground) {
                                CallNotifier.cancelCallNotification(this@MainActivity, call.from)
                            }
                        }
                    }

                    // The .value reads happen during composition, which subscribes NavGraph to
                    // every pending holder.
                    NavGraph(
                        navController = navController,
                        authState = authState,
                        onSmsLoginRequest = { phone -> authViewModel.requestLoginSms(phone) },
                        onSmsLogin = { phone, code -> authViewModel.loginSms(phone, code) },
                        onPinVerify = { pin -> authViewModel.verifyPin(pin) },
                        onError = { authViewModel.clearError() },
                        pendingCallFrom = pendingCallFromState.value,
                        pendingCallType = pendingCallTypeState.value,
                        pendingCallAction = pendingCallActionState.value,
                        onPendingCallConsumed = {
                            pendingCallFromState.value = null
                            pendingCallTypeState.value = null
                            pendingCallActionState.value = null
                        },
                        pendingChatToken = pendingChatTokenState.value,
                        onPendingChatTokenConsumed = { pendingChatTokenState.value = null },
                        onNavigateToRegister = { navController.navigate("register") },
                        isOfficial = isOfficialBuild.value
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Static flag that is true only between onResume and onPause of this activity.
        WebSocketClient.foreground = true
        // Скрываем статус-бар при возврате
        hideStatusBar()
        RingDiag.log("lifecycle onResume")
    }
    override fun onPause()  {
        super.onPause()
        WebSocketClient.foreground = false
        RingDiag.log("lifecycle onPause")
    }

    /**
     * Any exception is swallowed, so a window that cannot hide its bars just keeps the status bar.
     */
    private fun hideStatusBar() {
        try {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE — статус-бар временно появляется при свайпе
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } catch (_: Exception) {}
    }

    /**
     * Overwrites all four holders, even with null. A new intent without chat_token therefore drops
     * an unconsumed token from an earlier one. The activity's intent property is not replaced
     * here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingChatTokenState.value = intent.getStringExtra("chat_token")
        pendingCallFromState.value = intent.getStringExtra("call_from")
        pendingCallTypeState.value = intent.getStringExtra("call_type")
        pendingCallActionState.value = intent.getStringExtra("call_action")
    }

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires. The callback ignores which permissions were granted and always
     * moves on to the overlay check.
     */
    private val allPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            requestOverlayPermission()
        }

    /**
     * Collects only the permissions not yet granted. For example, on Android 13 with nothing
     * granted, the list holds CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS, the three READ_MEDIA ones,
     * BLUETOOTH_CONNECT and READ_PHONE_STATE, which is nine entries.
     */
    private fun requestAllPermissions() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED)
            permissions += Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
            permissions += Manifest.permission.RECORD_AUDIO
        // From Android 13, media access is split by type and notifications need a runtime grant.
        // Older versions use the single READ_EXTERNAL_STORAGE permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
                permissions += Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED)
                permissions += Manifest.permission.READ_MEDIA_IMAGES
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)
                != PackageManager.PERMISSION_GRANTED)
                permissions += Manifest.permission.READ_MEDIA_VIDEO
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
                permissions += Manifest.permission.READ_MEDIA_AUDIO
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
                permissions += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // Bluetooth headsets need the connect permission from Android 12 on, not only from 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED)
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED)
            permissions += Manifest.permission.READ_PHONE_STATE
        // With nothing missing, no dialog is shown and the chain goes straight to the overlay
        // step, so that step runs on both paths.
        if (permissions.isNotEmpty()) {
            allPermissionsLauncher.launch(permissions.toTypedArray())
        } else {
            requestOverlayPermission()
        }
    }

    private fun requestOverlayPermission() {
        // Only opens this package's overlay settings page and returns at once; the outcome is
        // never read. While the permission stays denied, the page opens again on each onCreate.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }
}
