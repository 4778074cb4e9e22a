/*
 * Builds the settings screen: a scrolling list of grouped cells for account, devices, appearance
 * and app info, plus the dialogs that sit over it. Theme mode and background settings are read
 * from ThemeManager flows. Changes are written back through coroutines launched in the screen's
 * scope, so every control shows the stored value rather than a local copy. The view model's
 * updateState chooses which update dialog or full-screen progress overlay appears, and each update
 * dialog's dismissal goes back through the view model. Dialog visibility flags are remembered
 * state owned by SettingsScreen, and the appearance helper receives those same holders.
 */
package ru.syvano.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import kotlinx.coroutines.launch
import ru.syvano.app.ui.components.GroupHeader
import ru.syvano.app.ui.components.iOSCell
import ru.syvano.app.ui.components.iOSDivider
import ru.syvano.app.ui.components.iOSGroup
import ru.syvano.app.ui.components.iOSNavHeader
import ru.syvano.app.ui.theme.BackgroundSettings
import ru.syvano.app.ui.theme.ThemeManager

/**
 * Entry composable for the settings screen. Navigation is delegated entirely to the callback
 * parameters, and isOfficial gates both the official-account card and writes of the background
 * variant. The body composes the cell list first and then, in order, the background dialog, the
 * theme dialog, the update dialogs and the update overlay. Later dialogs are therefore composed on
 * top of earlier ones when several are active.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    onEditProfile: () -> Unit = {},
    onDevices: () -> Unit = {},
    onSetPin: () -> Unit = {},
    onPrivacy: () -> Unit = {},
    onLogout: () -> Unit = {},
    onExport: () -> Unit = {},
    isOfficial: Boolean = false,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Until ThemeManager's flow emits, the screen renders with DARK. A stored light mode can
    // therefore show the dark radio as selected for the first frame.
    val themeModeState = ThemeManager.getThemeMode(context).collectAsState(initial = ThemeManager.ThemeMode.DARK)
    val themeMode by themeModeState
    // BackgroundSettings() is the placeholder until the stored background arrives.
    // BackgroundDialog and its sliders read from this value, not from their own state.
    val backgroundState = ThemeManager.getBackground(context).collectAsState(initial = BackgroundSettings())
    val background by backgroundState
    // The MutableState holder is kept as a separate val so the holder itself, not just its
    // Boolean, can be passed to SettingsAppearanceItems below.
    val showThemeDialogState = remember { mutableStateOf(false) }
    var showThemeDialog by showThemeDialogState
    val showBackgroundDialogState = remember { mutableStateOf(false) }
    var showBackgroundDialog by showBackgroundDialogState
    val scope = rememberCoroutineScope()
    // The State object is kept, not only its delegated value, because SettingsAboutItems receives
    // the holder.
    val updateStateRef = viewModel.updateState.collectAsState()
    val updateState by updateStateRef

    Column(Modifier.fillMaxSize()) {
        iOSNavHeader("Настройки", onBack)
        // Only this inner column scrolls, so the nav header above stays fixed while the groups
        // move.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 4.dp, bottom = 24.dp)
        ) {
            GroupHeader("Аккаунт")
            // Collected with a null initial value, so the official card below stays hidden until
            // the view model supplies a value.
            val officialExpires by viewModel.officialExpires.collectAsState(initial = null)

            // Official-account indicator above the settings list
            officialExpires?.let { exp ->
                if (isOfficial) {
                    iOSGroup {
                        // Shown only when an expiry value exists and the caller passed isOfficial.
                        // take(10) keeps at most the first ten characters, so a shorter value is
                        // shown whole.
                        iOSCell(icon = Icons.Default.VerifiedUser, title = "Официальный аккаунт",
                            subtitle = "до " + exp.take(10), accent = ru.syvano.app.ui.theme.Gold,
                            chevron = true)
                    }
                }
            }

            // PERSONAL block
            iOSGroup {
                iOSCell(icon = Icons.Default.Edit, title = "Редактирование профиля",
                    accent = ru.syvano.app.ui.theme.Gold, onClick = onEditProfile)
                iOSDivider()
                iOSCell(icon = Icons.Default.Lock, title = "PIN-код", subtitle = "Настроить 4-значный PIN",
                    accent = ru.syvano.app.ui.theme.Gold, onClick = onSetPin)
                iOSDivider()
                // Unlike the two cells above it, this one passes chevron = false explicitly.
                iOSCell(icon = Icons.Default.Security, title = "Приватность", subtitle = "Кто видит мой профиль",
                    accent = ru.syvano.app.ui.theme.Gold, onClick = onPrivacy, chevron = false)
            }

            GroupHeader("Устройства")
            iOSGroup {
                // Devices and export cells are built by a helper that receives only the two
                // callbacks.
                SettingsDeviceItems(onDevices, onExport)
                iOSDivider()
                iOSCell(icon = Icons.Default.Logout, title = "Выйти или сменить аккаунт", onClick = onLogout,
                    accent = ru.syvano.app.ui.theme.Gold)
            }

            // Оформление: тема и фон
            GroupHeader("Оформление")
            iOSGroup {
                // Passes the four state holders themselves, so the callee works with the same
                // objects that decide below whether the theme and background dialogs are composed.
                SettingsAppearanceItems(themeModeState, showThemeDialogState, backgroundState, showBackgroundDialogState)
            }

            GroupHeader("О приложении")
            iOSGroup {
                // Receives the updateState holder and the view model. The update dialogs further
                // down react to whatever state the view model moves to.
                SettingsAboutItems(updateStateRef, viewModel)
            }
        }
    }

    // Visibility is driven only by the remembered flag. The dialog's own onDismiss is the only
    // place in this file that clears it.
    if (showBackgroundDialog) {
        BackgroundDialog(
            isOfficial = isOfficial,
            settings = background,
            onChangeVariant = { variant ->
                if (isOfficial) {
                    // The variant is written only for official accounts. BackgroundDialog also
                    // checks isOfficial before calling this, so a non-official tap never reaches
                    // here. Alpha, blur and reset below have no such check.
                    scope.launch { ThemeManager.setBgVariant(context, variant) }
                }
            },
            onChangeAlpha = { a -> scope.launch { ThemeManager.setBgAlpha(context, a) } },
            onChangeBlur = { b -> scope.launch { ThemeManager.setBgBlur(context, b) } },
            onReset = { scope.launch { ThemeManager.resetBackground(context) } },
            onDismiss = { showBackgroundDialog = false }
        )
    }

    // Theme picker built from every ThemeMode entry. Each row's radio icon compares against the
    // collected themeMode, so it reflects the stored value.
    if (showThemeDialog) {
        AlertDialog(
            onDismissRequest = { showThemeDialog = false },
            confirmButton = {
                TextButton(onClick = { showThemeDialog = false }) { Text("Закрыть") }
            },
            title = { Text("Тема приложения") },
            text = {
                Column {
                    for (mode in ThemeManager.ThemeMode.entries) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The write is launched and the dialog closes in the same
                                    // click without waiting. The new selection shows once
                                    // ThemeManager's flow emits it.
                                    scope.launch { ThemeManager.setThemeMode(context, mode) }
                                    showThemeDialog = false
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                if (themeMode == mode) Icons.Default.RadioButtonChecked
                                else Icons.Default.RadioButtonUnchecked,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (themeMode == mode) ru.syvano.app.ui.theme.Gold
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.width(12.dp))
                            // Each row's text comes from the enum entry's label, so adding an
                            // entry to ThemeMode adds a row here with no other change.
                            Text(mode.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
                        }
                    }
                }
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // as? yields null for every other state, so this dialog exists only while the state is
    // Available, and it reads versionName from that state's info.
    val updateInfo = (updateState as? UpdateState.Available)?.info
    if (updateInfo != null) {
        // Tapping outside and pressing "Позже" both call dismissMessage. Only "Обновить" starts
        // the update.
        AlertDialog(
            onDismissRequest = { viewModel.dismissMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.startUpdate() }) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissMessage() }) { Text("Позже") }
            },
            title = { Text("Доступно обновление") },
            text = {
                Text(
                    "MILANA ${updateInfo.versionName} готова к установке. Обновить сейчас?",
                    color = MaterialTheme.colorScheme.onSurface
                )
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // A plain confirmation whose OK and outside-tap both end in dismissMessage. Closing it is up
    // to the view model.
    if (updateState is UpdateState.UpToDate) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissMessage() }) { Text("OK") }
            },
            title = { Text("Обновлений нет") },
            text = { Text("Установлена последняя версия") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    if (updateState is UpdateState.Error) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissMessage() }) { Text("OK") }
            },
            title = { Text("Ошибка") },
            text = {
                Text(
                    (updateState as UpdateState.Error).message,
                    color = MaterialTheme.colorScheme.onSurface
                )
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    if (updateState is UpdateState.NeedsPermission) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.openInstallPermissionSettings() }) { Text("Разрешить") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissMessage() }) { Text("Отмена") }
            },
            title = { Text("Нужно разрешение") },
            text = { Text("Разрешите установку приложений из этого источника") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Полноэкранный overlay во время обновления
    (updateState as? UpdateState.Updating)?.let { updating ->
        UpdateOverlay(updating.progress, updating.logLines)
    }
}

/**
 * Background editor shown from SettingsScreen. Either the editor or the upgrade notice is
 * composed, never both: a non-official tap on a variant row swaps the editor for the notice, and
 * closing the notice brings the editor back. Every value shown comes from settings, and changes go
 * out only through the callbacks.
 */
@Composable
private fun BackgroundDialog(
    isOfficial: Boolean,
    settings: BackgroundSettings,
    onChangeVariant: (String) -> Unit,
    onChangeAlpha: (Float) -> Unit,
    onChangeBlur: (Float) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Remembered inside this composable, so it resets to false each time the background dialog is
    // reopened.
    var showUpgradeDialog by remember { mutableStateOf(false) }

    Box {
        // The snackbar host sits in a column padded 80 dp from the bottom of this Box.
        Column(Modifier.padding(bottom = 80.dp)) {
            SnackbarHost(snackbarHostState)
        }

        if (showUpgradeDialog) {
            // Диалог апгрейда (для не-официальных аккаунтов)
            AlertDialog(
                onDismissRequest = { showUpgradeDialog = false },
                confirmButton = {
                    TextButton(onClick = { showUpgradeDialog = false }) { Text("Понятно") }
                },
                title = { Text("Официальный аккаунт") },
                text = { Text("Эта настройка доступна только официальным аккаунтам") },
                containerColor = MaterialTheme.colorScheme.surface
            )
        } else {
            // "Сбросить" calls onReset without closing, so the reset values appear in this same
            // dialog once the stored settings update. Only "Готово" or an outside tap calls
            // onDismiss.
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onReset) { Text("Сбросить") }
                },
                dismissButton = {
                    TextButton(onClick = onDismiss) { Text("Готово") }
                },
                title = { Text("Фон приложения") },
                text = {
                    Column {
                        Text(
                            "Выбор фона",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Row(
                            Modifier
                                .clickable {
                                    // Official accounts pass "standart" to onChangeVariant.
                                    // Everyone else sees the upgrade notice instead, and nothing
                                    // is written.
                                    if (isOfficial) onChangeVariant("standart") else showUpgradeDialog = true
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio is checked only on an exact match with "standart". A
                            // variant that is neither of the two strings leaves both rows
                            // unchecked.
                            Icon(
                                if (settings.variant == "standart") Icons.Default.RadioButtonChecked
                                else Icons.Default.RadioButtonUnchecked,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (settings.variant == "standart") ru.syvano.app.ui.theme.Gold
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.width(12.dp))
                            Text("Стандарт", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
                        }
                        Row(
                            Modifier
                                .clickable {
                                    // Same gate as the row above, with the value "official".
                                    if (isOfficial) onChangeVariant("official") else showUpgradeDialog = true
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                if (settings.variant == "official") Icons.Default.RadioButtonChecked
                                else Icons.Default.RadioButtonUnchecked,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (settings.variant == "official") ru.syvano.app.ui.theme.Gold
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.width(12.dp))
                            Text("Официальный", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                        // Alpha is shown as a truncated percent. For example, 0.456 gives 45.6,
                        // which toInt turns into 45.
                        Text(
                            "Матовость: ${(settings.alpha * 100).toInt()}%",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                        // The slider's value is the stored alpha, not local state. While dragging,
                        // each onValueChange launches a write, and the thumb follows as the stored
                        // value comes back.
                        Slider(
                            value = settings.alpha,
                            onValueChange = onChangeAlpha,
                            valueRange = 0f..1f,
                            colors = SliderDefaults.colors(
                                thumbColor = ru.syvano.app.ui.theme.Gold,
                                activeTrackColor = ru.syvano.app.ui.theme.Gold
                            )
                        )
                        // Blur is shown with its fraction dropped. For example, 12.8 is shown as
                        // 12.
                        Text(
                            "Размытие: ${settings.blur.toInt()}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                        // Blur has a range of 0 to 30, unlike alpha's 0 to 1. Like the alpha
                        // slider, it moves only as the stored blur updates.
                        Slider(
                            value = settings.blur,
                            onValueChange = onChangeBlur,
                            valueRange = 0f..30f,
                            colors = SliderDefaults.colors(
                                thumbColor = ru.syvano.app.ui.theme.Gold,
                                activeTrackColor = ru.syvano.app.ui.theme.Gold
                            )
                        )
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}

/**
 * Builds a one-line summary of the background settings. Any variant other than "official" is
 * labelled "Стандарт". For example, variant "official", alpha 0.5 and blur 7.9 give "Официальный •
 * матовость 50% • размытие 7".
 */
@Composable
internal fun backgroundSubtitle(settings: BackgroundSettings): String =
    (if (settings.variant == "official") "Официальный" else "Стандарт") +
        " • матовость ${(settings.alpha * 100).toInt()}% • размытие ${settings.blur.toInt()}"

/**
 * Full-screen progress view shown while the view model reports Updating. Its content is rebuilt
 * from the progress and log lines passed in on each recomposition.
 */
@Composable
private fun UpdateOverlay(progress: Float, logLines: List<String>) {
    // The empty onDismissRequest means back presses and outside taps do not close it. It
    // disappears only when updateState leaves Updating. Turning off the platform default width
    // lets the surface fill the screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF0D0D0D)
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Text("Обновление…", color = Color.White, fontSize = 18.sp)
                Spacer(Modifier.height(16.dp))
                // progress is passed as a lambda, as this Material 3 overload expects, with the
                // bar filling from 0 to 1.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = ru.syvano.app.ui.theme.Gold
                )
                Spacer(Modifier.height(16.dp))
                // Every log line is added as its own Text, in list order.
                logLines.forEach { line ->
                    Text(line, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
        }
    }
}
