/*
 * Drives the app-update screen through one UpdateState flow: checkForUpdates moves it from
 * Checking to UpToDate, Available or Error, and startUpdate runs only from Available, going
 * through download, optional SHA-256 check and install. After install is committed, the result
 * comes back through a static callback registered in init. The callback and startUpdate share
 * watchdogJob, which turns an unconfirmed install into an error. Expiry text from PrefsManager is
 * passed straight through.
 */
package ru.syvano.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.syvano.app.update.AppUpdater
import ru.syvano.app.util.PrefsManager

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val appUpdater: AppUpdater,
    prefs: PrefsManager
) : ViewModel() {

    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState

    private var watchdogJob: Job? = null

    val officialExpires: Flow<String> = prefs.officialExpires

    init {
        // Registered on the AppUpdater companion, not the instance. Cancelling the watchdog first
        // keeps a stale timer from firing into a later update. A blank failure message falls back
        // to fixed text.
        AppUpdater.setOnInstallResult { ok, msg ->
            watchdogJob?.cancel()
            watchdogJob = null
            if (ok) {
                _updateState.value = UpdateState.UpToDate
            } else {
                _updateState.value = UpdateState.Error(msg.ifBlank { "Не удалось установить обновление" })
            }
        }
    }

    fun checkForUpdates() {
        viewModelScope.launch {
            // Set before the call so the UI shows progress; a null result from checkLatest means
            // no newer version exists.
            _updateState.value = UpdateState.Checking
            try {
                val info = appUpdater.checkLatest()
                _updateState.value = if (info == null) {
                    UpdateState.UpToDate
                } else {
                    UpdateState.Available(info)
                }
            } catch (e: Exception) {
                // Any exception becomes an Error carrying its message, or fixed text when the
                // message is null.
                _updateState.value = UpdateState.Error(e.message ?: "Не удалось проверить обновления")
            }
        }
    }

    fun dismissMessage() {
        _updateState.value = UpdateState.Idle
    }

    fun openInstallPermissionSettings() {
        appUpdater.launchUnknownSourcesSettings()
        // Resetting to Idle drops the Available info, so checkForUpdates must run again before
        // startUpdate will proceed.
        _updateState.value = UpdateState.Idle
    }

    fun startUpdate() {
        // Does nothing unless the current state is Available, which is the only source of the
        // version info.
        val info = (_updateState.value as? UpdateState.Available)?.info ?: return

        // Без разрешения на установку неизвестных приложений сначала просим его.
        if (!appUpdater.canRequestInstalls()) {
            // Nothing is downloaded until the permission exists; openInstallPermissionSettings
            // handles this state.
            _updateState.value = UpdateState.NeedsPermission
            return
        }

        viewModelScope.launch {
            // Each Updating state carries the whole log list, rebuilt at every step, so the UI
            // only renders the latest value.
            _updateState.value = UpdateState.Updating(0f, listOf("> check: latest=${info.versionName}"))
            try {
                withContext(Dispatchers.IO) {
                    _updateState.value = UpdateState.Updating(0f, listOf("> check: latest=${info.versionName}", "> download: start…"))
                    // The progress value is used as a fraction, for example p = 0.429 gives 42.9,
                    // which toInt truncates to "download: 42%".
                    val file = appUpdater.download(info) { p ->
                        _updateState.value = UpdateState.Updating(p, listOf(
                            "> check: latest=${info.versionName}",
                            "> download: ${(p * 100).toInt()}%"
                        ))
                    }
                    _updateState.value = UpdateState.Updating(1f, listOf(
                        "> check: latest=${info.versionName}",
                        "> download: 100%"
                    ))

                    // A blank sha256 skips verification and counts as passed.
                    val ok = if (info.sha256.isNotBlank()) appUpdater.verify(file, info) else true
                    if (!ok) {
                        _updateState.value = UpdateState.Error("Ошибка проверки контрольной суммы")
                        // Leaves the Error state in place and skips the install steps.
                        return@withContext
                    } else {
                        _updateState.value = UpdateState.Updating(1f, listOf(
                            "> check: latest=${info.versionName}",
                            "> download: 100%",
                            "> verify: sha256 ok"
                        ))
                    }

                    // Запускаем установку скачанного APK
                    _updateState.value = UpdateState.Updating(1f, listOf(
                        "> check: latest=${info.versionName}",
                        "> download: 100%",
                        "> verify: sha256 ok",
                        "> install: commit…"
                    ))
                    val apk = appUpdater.apkFile()
                    // True only means the install was committed; the final outcome arrives through
                    // the init callback.
                    val installCommitted = appUpdater.install(apk)
                    if (installCommitted) {
                        _updateState.value = UpdateState.Updating(1f, listOf(
                            "> check: latest=${info.versionName}",
                            "> download: 100%",
                            "> verify: sha256 ok",
                            "> install: ok, ждём установку…"
                        ))
                        // Запускаем сторож: если колбэк установки не пришёл — покажем ошибку.
                        watchdogJob?.cancel()
                        // Runs in viewModelScope, so it is cancelled when the ViewModel is
                        // cleared.
                        watchdogJob = viewModelScope.launch {
                            delay(90_000)
                            // After 90 seconds it changes the state only if the state is still
                            // Updating, so an earlier callback result is kept.
                            if (_updateState.value is UpdateState.Updating) {
                                _updateState.value = UpdateState.Error("Установка не подтверждена. Попробуйте ещё раз.")
                            }
                        }
                    } else {
                        _updateState.value = UpdateState.Error("Не удалось запустить установку")
                    }
                }
            } catch (e: Exception) {
                // Exceptions from download, verify or install all end here as an Error.
                _updateState.value = UpdateState.Error(e.message ?: "Ошибка обновления")
            }
        }
    }
}
