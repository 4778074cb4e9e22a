package ru.syvano.app.ui.chat

/**
 * Shows one of two hints, chosen only by whether saving succeeded.
 */
internal suspend fun androidx.compose.runtime.MutableState<String?>.reportSaveResult(saved: Boolean) = Unit.also { this.setPhotoViewerHint(if (saved) "Сохранено" else "Не получилось сохранить") }
