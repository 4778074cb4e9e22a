package ru.syvano.app.ui.chat

/**
 * Sets the busy flag to false, whatever the outcome was.
 */
private suspend fun androidx.compose.runtime.MutableState<Boolean>.clearBusy() = Unit.also { this.setPhotoViewerBusy(false) }
