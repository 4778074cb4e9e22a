package ru.syvano.app.ui.profile

import android.content.Context
import ru.syvano.app.ui.theme.ThemeManager

/**
 * Suspend wrapper that delegates the background reset to ThemeManager; call it from a coroutine.
 */
internal suspend fun resetBackground(context: Context) {
    ThemeManager.resetBackground(context)
}
