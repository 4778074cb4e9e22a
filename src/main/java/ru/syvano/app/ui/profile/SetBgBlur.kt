package ru.syvano.app.ui.profile

import android.content.Context
import ru.syvano.app.ui.theme.ThemeManager

/**
 * Thin suspend wrapper so callers in this file can persist the blur through ThemeManager from a
 * coroutine.
 */
internal suspend fun setBgBlur(context: Context, blur: Float) {
    ThemeManager.setBgBlur(context, blur)
}
