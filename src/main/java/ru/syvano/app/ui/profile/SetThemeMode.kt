package ru.syvano.app.ui.profile

import android.content.Context
import ru.syvano.app.ui.theme.ThemeManager

/**
 * Suspend wrapper that forwards the chosen theme mode to ThemeManager for storage.
 */
internal suspend fun setThemeMode(context: Context, mode: ThemeManager.ThemeMode) {
    ThemeManager.setThemeMode(context, mode)
}
