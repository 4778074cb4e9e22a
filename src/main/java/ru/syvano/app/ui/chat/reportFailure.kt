package ru.syvano.app.ui.chat

/**
 * Only "share" gets the sharing message; any other kind reports a save failure.
 */
internal suspend fun androidx.compose.runtime.MutableState<String?>.reportFailure(kind: String) = Unit.also {
                    this.setPhotoViewerHint(if (kind == "share") "Не получилось поделиться" else "Не получилось сохранить")
                }
