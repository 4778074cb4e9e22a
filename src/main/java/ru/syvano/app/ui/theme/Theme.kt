/*
 * Provides the app's Material 3 theme by choosing one of three color schemes (dark, light, OLED)
 * from a theme mode that ThemeManager exposes as a flow. MilanaTheme collects that flow, maps the
 * mode to a scheme and a navigation bar color, restyles the hosting activity's system bars, then
 * wraps the content in MaterialTheme with MilanaTypography.
 */
package ru.syvano.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// Dark Gold Theme (Default)
private val DarkColorScheme = darkColorScheme(
    primary = gold,
    onPrimary = bgMain,
    primaryContainer = goldDark,
    onPrimaryContainer = bgMain,
    secondary = textSecondary,
    onSecondary = bgMain,
    
    // Surfaces
    background = bgMain,
    onBackground = textPrimary,
    surface = bgCard,
    onSurface = textPrimary,
    surfaceVariant = bgHover,
    onSurfaceVariant = textSecondary,
    
    // Error
    error = errorRed,
    onError = textPrimary
)

// Light Mode Palette
private val LightColorScheme = lightColorScheme(
    primary = goldDark,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = goldLight,
    onPrimaryContainer = Color(0xFF1A1A2E),
    secondary = textSecondaryLight,
    onSecondary = Color(0xFFFFFFFF),
    
    background = bgMainLight,
    onBackground = textPrimaryLight,
    surface = bgCardLight2,
    onSurface = textPrimaryLight,
    surfaceVariant = bgHoverLight,
    onSurfaceVariant = textSecondaryLight,
    
    error = errorRed,
    onError = Color(0xFFFFFFFF)
)

// OLED Theme
private val OledColorScheme = darkColorScheme(
    primary = gold,
    onPrimary = bgMainOled,
    primaryContainer = goldDark,
    onPrimaryContainer = bgMainOled,
    secondary = textSecondary,
    onSecondary = bgMainOled,
    
    // Surfaces
    background = bgMainOled,
    onBackground = textPrimary,
    surface = bgCardOled,
    onSurface = textPrimary,
    surfaceVariant = bgHoverOled,
    onSurfaceVariant = textSecondary,
    
    // Error
    error = errorRed,
    onError = textPrimary
)

@Composable
fun MilanaTheme(
    content: @Composable () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Until the flow emits, the mode is DARK, so a different mode only takes effect on a later
    // recomposition after the first value arrives.
    val currentThemeMode by ThemeManager
        .getThemeMode(context)
        .collectAsState(initial = ThemeManager.ThemeMode.DARK)
    
    // This when has no else branch, so adding a value to ThemeMode stops compilation here and in
    // the bar color mapping until the new value is handled.
    val colorScheme = when (currentThemeMode) {
        ThemeManager.ThemeMode.LIGHT -> LightColorScheme
        ThemeManager.ThemeMode.OLED -> OledColorScheme
        ThemeManager.ThemeMode.DARK -> DarkColorScheme
    }

    val view = androidx.compose.ui.platform.LocalView.current
    // Skipped in edit mode, which layout previews use. The cast below throws ClassCastException
    // whenever the view's context is not itself an Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so the bar colors are applied again
        // whenever the mode changes.
        SideEffect {
            val window = (view.context as android.app.Activity).window
            val barColor = when (currentThemeMode) {
                ThemeManager.ThemeMode.LIGHT -> bgMainLight
                ThemeManager.ThemeMode.OLED -> bgMainOled
                ThemeManager.ThemeMode.DARK -> bgMain
            }
            
            // Transparent status bar, navigation bar matches the background
            window.statusBarColor = androidx.compose.ui.graphics.Color.Transparent.toArgb()
            window.navigationBarColor = barColor.toArgb()
            
            // Hide status bar for fullscreen experience
            try {
                // Any exception from these insets calls is caught and ignored. The status bar then
                // stays visible, but composition does not fail. With this behavior, a swipe shows
                // the bars only briefly.
                val insetsController = androidx.core.view.WindowCompat.getInsetsController(window, view)
                insetsController.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars())
                insetsController.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = MilanaTypography,
        content = content
    )
}
