/*
 * Immutable value holding a direction string and a pending action string.
 */
package ru.syvano.app.ui.profile

data class BlockDialogInfo(
    val direction: String = "",
    val pendingAction: String = ""
)
