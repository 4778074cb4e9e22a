package ru.syvano.app.ui.chat

/**
 * Waits 2.5 seconds, then clears the hint by setting it to null.
 */
internal suspend fun androidx.compose.runtime.MutableState<String?>.hideHintAfterDelay() = kotlinx.coroutines.delay(2_500).also { this.setPhotoViewerHint(null) }
