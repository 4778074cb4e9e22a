/*
 * Lists the stages of an update flow as one sealed type, where only Available, Updating and Error
 * carry data for display.
 */
package ru.syvano.app.ui.profile

import ru.syvano.app.data.model.ApkInfo

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: ApkInfo) : UpdateState
    data object NeedsPermission : UpdateState
    /**
     * Carries a progress value together with the log lines collected so far.
     */
    data class Updating(val progress: Float, val logLines: List<String>) : UpdateState
    data class Error(val message: String) : UpdateState
}
