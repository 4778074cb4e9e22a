package ru.syvano.app.ui.profile

import android.content.Context
import ru.syvano.app.ui.theme.ThemeManager

/**
 * Suspend wrapper passing the variant string unchanged to ThemeManager.
 */
internal suspend fun setBgVariant(context: Context, variant: String) {
    ThemeManager.setBgVariant(context, variant)
}
