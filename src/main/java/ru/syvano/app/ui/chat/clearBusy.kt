package ru.syvano.app.ui.chat

/**
 * Sets the busy flag to false, whatever the outcome was.
 */
internal suspend fun androidx.compose.runtime.MutableState<Boolean>.clearBusy() = Unit.also { this.setPhotoViewerBusy(false) }
